/*
 * Shows a swipeable set of introduction pages with a dot indicator and a skip button. The button
 * starts hidden and is toggled from the pager's scroll callback. Tapping it opens
 * NavigationActivity and finishes this screen.
 */
package jp.ne.telronor.voice.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.viewpager.widget.ViewPager

import com.rd.PageIndicatorView

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.adapter.DescripAdapter

class DescripActivity : BaseActivity() {
    private val TAG = "DescripActivity"
    private var pager: ViewPager? = null
    private var pageIndicatorView: PageIndicatorView? = null
    private var descripAdapter: DescripAdapter? = null
    private var skipButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_descrip)
        initViews()
        initlisten()
    }

    private fun initViews() {
        pager = findViewById(R.id.descrip)
        pageIndicatorView = findViewById(R.id.pageIndicatorView)
        skipButton = findViewById(R.id.skip_button)

        skipButton!!.visibility = View.INVISIBLE
        descripAdapter = DescripAdapter(supportFragmentManager, application)
        pager!!.adapter = descripAdapter
        pager!!.currentItem = 0
        pager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                // onPageScrolled reports the page at the left edge, so the button shows while on
                // the second page or dragging from it toward the third, and hides on any other
                // page.
                if (position == 1) {
                    skipButton!!.visibility = View.VISIBLE
                } else {
                    skipButton!!.visibility = View.INVISIBLE
                }
            }

            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // Bound after the adapter is set, so the indicator attaches to a pager that already has
        // its pages.
        pageIndicatorView!!.setViewPager(pager!!)
    }

    private fun initlisten() {
        skipButton!!.setOnClickListener {
            val intent = Intent(application, NavigationActivity::class.java)
            startActivity(intent)
            finish()
        }
    }


}
