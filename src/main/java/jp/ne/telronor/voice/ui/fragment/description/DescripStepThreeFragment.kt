/*
 * Inflates the last intro page's layout; attachToRoot is false because the fragment manager
 * attaches the returned view itself. The page holds no state or listeners.
 */
package jp.ne.telronor.voice.ui.fragment.description

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import jp.ne.telronor.voice.R

/**
 * Last page of the intro (DescripActivity); DescripActivity shows its skip button here.
 */
class DescripStepThreeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_descrip_step_three, container, false)
    }
}
