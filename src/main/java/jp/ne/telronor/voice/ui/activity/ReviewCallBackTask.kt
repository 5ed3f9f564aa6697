/*
 * Loads reviews from a response string into the cast profile's review list, and shows or hides the
 * "more" and "no review" views by count.
 */
package jp.ne.telronor.voice.ui.activity

import android.os.Handler
import android.view.View

import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.task.GetReviewTask

class ReviewCallBackTask(private val activity: CastProfileActivity) : GetReviewTask.CallBackTask() {

    override fun CallBack(result: String) {
        super.CallBack(result)
        val reviewInfo = activity.createReviewInfos(result)
        // With 2 reviews, "more" is hidden; with 0, "more" is hidden and "no review" stays; with 3
        // or more, only "no review" is hidden.
        if (reviewInfo.size < 3) {
            activity.findViewById<View>(R.id.more_review).visibility = View.GONE
        }
        if (reviewInfo.size != 0) {
            activity.findViewById<View>(R.id.no_review).visibility = View.GONE
        }
        activity.reviewAdapter!!.addAll(activity.createReviewInfos(result))
        // The list is redrawn and isLoading is cleared 100 ms later, on the looper of the thread
        // that created the Handler.
        Handler().postDelayed({
            activity.reviewAdapter!!.notifyDataSetChanged()
            activity.isLoading = false
        }, 100)
    }
}
