/*
 * Inflates the first intro page's fixed layout with attachToRoot false, because the fragment
 * manager adds the returned view to its container; the page keeps no state.
 */
package jp.ne.telronor.voice.ui.fragment.description

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import jp.ne.telronor.voice.R

/**
 * First page of the intro (DescripActivity).
 */
class DescripStepOneFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_descrip_step_one, container, false)
    }
}
