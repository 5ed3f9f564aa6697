/*
 * Reveals a string one character at a time. showTextDynamically clears the text and starts
 * repeatAdd, which posts a delayed task for each character that appends it and schedules the next
 * index. isShowing stays true until the chain ends, setting isSkip makes a later step append the
 * rest at once, and the stored callback then runs.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.widget.TextView

/**
 * 文字をだんだん表示するテキストViews
 */
class DynamicTextView : TextView {

    constructor(context: Context) : super(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    // View.getHandler() と衝突しないよう getter の JVM 名を変える
    var handler : (()->Unit)? = null
        @JvmName("getHandler_2") get
    public var isShowing = false
    public var isSkip = false

    /**
     * テキストをだんだん出す
     * @param text 出現させるテキスト
     * @param durationMillTime 一文字あたりの表示する時間 [ms]
     * @param handler テキスト全体の表示が完了したらアクション
     */
    fun showTextDynamically (text: String, durationMillTime: Long , handler : (()->Unit)? = null){
        isShowing = true
        setText("")

        // Only a non-null callback replaces the stored one, so a callback set earlier still fires
        // when a later call passes none.
        if (handler != null){
            this@DynamicTextView.handler = handler
        }

        var cs = text.toCharArray()

        repeatAdd(cs, durationMillTime , 0)
    }

    fun repeatAdd(charArr: CharArray, durationMillTime: Long, idx: Int ){

        if(idx < charArr.size && !isSkip) {
            // Handler() binds to the calling thread's Looper, and each character appears
            // durationMillTime after the previous one, so "abc" at 100 ms finishes after about 300
            // ms.
            Handler().postDelayed( object : Runnable {
                override fun run() {

                    var s = text.toString() + charArr[idx]

                    setText( s )

                    repeatAdd(charArr, durationMillTime , idx + 1)
                }
            }, durationMillTime)
        }else{
            // A task that is already posted still appends its character, and the skip takes effect
            // on the next call, which appends the characters from idx onward.
            if(isSkip){
                val s = text.toString()
                var lastTexts = ""
                for (i in idx until charArr.size)
                    lastTexts += charArr[i]

                setText(s + lastTexts)
            }

            // Both flags are reset before the callback, so the callback can start a new reveal.
            // Empty text reaches this point immediately.
            isShowing = false
            isSkip = false
            handler?.invoke()
        }
    }


}
