/*
 * Controls whether CastRegisterActivity's excute button is enabled, through a chain of nested
 * watchers. When the watched text reaches 1 to 4 characters, a new watcher is added to tagTwoEdit.
 * When that watcher sees 1 to 4 characters, it adds one to tagThreeEdit, which decides the button
 * from both fields' lengths. A length outside that range at any stage disables the button.
 * Watchers are added on every qualifying change and never removed, so several can pile up on one
 * field and each runs on later edits.
 */
package jp.ne.telronor.voice.ui.activity

import android.text.Editable
import android.text.TextWatcher

internal class TagTwoWatcher(private val activity: CastRegisterActivity) : TextWatcher {

    override fun afterTextChanged(s: Editable) {
        // The range is 1 to 4 inclusive: "abcd" passes, while "" and "abcde" disable the button.
        if (s.length >= 1 && s.length <= 4) {
            // This watcher is added only after the current change, so it reacts only to later
            // edits of tagTwoEdit.
            activity.tagTwoEdit!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int,
                                               count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int,
                                           before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable) {
                    if (s.length >= 1 && s.length <= 4) {
                        // The tagThreeEdit watcher exists only once tagTwoEdit has held 1 to 4
                        // characters after the first stage qualified.
                        activity.tagThreeEdit!!.addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(s: CharSequence, start: Int,
                                                           count: Int, after: Int) {

                            }

                            override fun onTextChanged(s: CharSequence, start: Int,
                                                       before: Int, count: Int) {

                            }

                            override fun afterTextChanged(s: Editable) {
                                // tagThreeEdit's own length and tagTwoEdit's current length decide
                                // enabling here; the first field is not rechecked.
                                val tagTwoLength = activity.tagTwoEdit!!.text.length
                                if (s.length >= 1 && s.length <= 4 &&
                                        tagTwoLength >= 1 && tagTwoLength <= 4) {
                                    activity.excute!!.isEnabled = true
                                } else {
                                    activity.excute!!.isEnabled = false
                                }
                            }
                        })
                    } else {
                        // An out-of-range tagTwoEdit disables the button even if a tagThreeEdit
                        // watcher was installed earlier.
                        activity.excute!!.isEnabled = false
                    }
                }
            })
        } else {
            activity.excute!!.isEnabled = false
        }
    }

    /**
     * beforeTextChanged and onTextChanged do nothing; all checks run in afterTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int,
                                   count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int,
                               before: Int, count: Int) {

    }
}
