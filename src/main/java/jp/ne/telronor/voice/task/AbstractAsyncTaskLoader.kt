/*
 * Keeps the last delivered result so a restarted loader hands it back at once. A fresh background
 * load runs only on the first start or after a content change.
 */
package jp.ne.telronor.voice.task

import android.content.Context
import androidx.loader.content.AsyncTaskLoader

abstract class AbstractAsyncTaskLoader<D> internal constructor(context: Context) : AsyncTaskLoader<D>(context) {
    // 読み込んだ結果
    private var result: D? = null
    // 起動状態
    private var isStart: Boolean = false

    /**
     * Loaderの起動
     * タスクの実行前に呼び出される
     */
    override fun onStartLoading() {
        if (result != null) {
            // 以前読み込んだ結果がある場合、即時反映
            deliverResult(result)
            // Loderが初起動された際は強制読み込み
        } else if (!isStart || takeContentChanged()) {
            forceLoad()
        }
    }

    /**
     * forceLoad処理
     */
    override fun onForceLoad() {
        super.onForceLoad()
        // Once this is set, a later start with no cached result loads again only if
        // takeContentChanged reports a change.
        isStart = true
    }

    /**
     * loadInBackgroundの結果の取得。
     */
    override fun deliverResult(data: D?) {
        result = data
        super.deliverResult(data)
    }
}
