/*
 * An open fragment whose default view is a lone TextView with a fixed string, plus a lookup for
 * whichever host implements a callback type.
 */
package jp.ne.telronor.voice.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import jp.ne.telronor.voice.R

// Kotlinで継承は open をつける
open class BaseFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = TextView(activity)
        view.setText(R.string.hello_blank_fragment)
        return view
    }

    /**
     * Prefers the target fragment over the activity, and returns null when neither is an instance
     * of clazz.
     */
    protected fun <T> getListener(clazz: Class<T>): T? {
        return when {
            clazz.isInstance(targetFragment) -> targetFragment as T?
            clazz.isInstance(activity) -> activity as T?
            else -> null
        }
    }

}
