/*
 * Triggers a load-more callback when a list comes to rest at its last item and then rests there
 * again without moving. The first idle stop at the bottom only records the last visible position
 * and its on-screen Y, and only while CatagoryActivity.STATE_CODE is 100. A later idle stop with
 * the same position and Y fires AutoLoadCallBack.execute, and the recorded pair is reset to 0
 * afterwards.
 */
package jp.ne.telronor.voice.listenter

import android.widget.AbsListView

import jp.ne.telronor.voice.ui.activity.CatagoryActivity

/**
 * リスト自動同期実装用
 */
class AutoLoadListener//コールバックのコンストラクタ
(
        //コールバック用リスナ
        private val mCallback: AutoLoadCallBack) : AbsListView.OnScrollListener {

    // Together with lastVisiblePositionY, remembers where the list first came to rest at the
    // bottom; 0 means nothing is recorded yet.
    private var getLastVisiblePosition = 0
    private var lastVisiblePositionY = 0


    /**
     * コールバックのインターフェース
     */
    interface AutoLoadCallBack {
        fun execute()
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

        when (scrollState) {
            //スクロール停止時のみ処理
            AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> {
                // Only reacts when the final item is at least partly visible, e.g. count 20 and
                // lastVisiblePosition 19.
                if (view.lastVisiblePosition == view.count - 1) {
                    val v = view.getChildAt(view.childCount - 1)
                    val location = IntArray(2)
                    v.getLocationOnScreen(location)
                    val y = location[1]

                    // First idle stop at the bottom: the stored 0 differs from 19 and the Y
                    // differs, so the pair is recorded and the early return skips the reset below.
                    if (view.lastVisiblePosition != getLastVisiblePosition
                            && lastVisiblePositionY != y) {
                        // When STATE_CODE is not 100, nothing is recorded, so a later stop hits
                        // this branch again instead of firing the callback.
                        if (CatagoryActivity.STATE_CODE == 100) {
                            getLastVisiblePosition = view.lastVisiblePosition
                            lastVisiblePositionY = y
                        }
                        return
                    } else if (view.lastVisiblePosition == getLastVisiblePosition
                            && lastVisiblePositionY == y) {
                        //リストビューの最後に達したら、コールバックを呼び出す
                        mCallback.execute()
                    }
                }
                // Reached after firing the callback, after a mismatched stop, or when not at the
                // bottom, so the next bottom stop starts the two-step check over.
                getLastVisiblePosition = 0
                lastVisiblePositionY = 0

            }
        }
    }

    // Loading is driven only by idle state changes; per-frame scroll updates are ignored.
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

    }

}
