/*
 * InputDetector sizes and toggles the stamp, present and voice panels of a ChatActivity so that
 * each panel is as tall as the soft keyboard last measured on screen. Get an instance from `with`,
 * then call setStampView, setPresentView and setVoiceSendView before any bound button is clicked
 * or interceptBackPress runs, because every handler dereferences these panels with `!!`. The
 * button binders attach click listeners that hide other panels before showing their own. Keyboard
 * height comes from the window's visible display frame, and each positive reading is cached in
 * SharedPreferences for use when a later reading is zero.
 */
package jp.ne.telronor.voice.utils

import android.annotation.TargetApi
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import jp.ne.telronor.voice.ui.activity.ChatActivity

/**
 * The private constructor means instances only come from `with`, which fills in the activity and
 * services the other methods require.
 */
class InputDetector private constructor() {
    companion object {
        /**
         * These are the preferences file and key where the last positive keyboard height in pixels
         * is stored.
         */
        private var SHARE_PREFERENCE_NAME = "jp.ne.telronor.voice"
        private var SHARE_PREFERENCE_TAG = "soft_input_height"

        public fun with(activity: ChatActivity): InputDetector{
            val id = InputDetector()
            id.mActivity = activity
            id.mInputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            id.sp = activity.getSharedPreferences(SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE)
            return id
        }
    }

    private var sp: SharedPreferences? = null
    private var mActivity: ChatActivity? = null
    private var mInputManager: InputMethodManager? = null//软键盘管理类
    private var mContentView: View? = null//内容布局view
    private var mVoiceLayout: View? = null//录音布局
    private var mStampLayout: View? = null//贴纸布局
    private var mPresentLayout: View? = null//ギフトレイアウト

    /**
     * 获取软键盘高度
     */
    private fun getSupportSoftInputHeight(): Int {
        val r = Rect()
        /**
         * decorView是window中的最顶层view，可以从window中通过getDecorView获取到decorView。
         * 通过decorView获取到程序显示的区域，包括标题栏，但不包括状态栏。
         */
        mActivity!!.window.decorView.getWindowVisibleDisplayFrame(r)
        //获取屏幕的高度
        val screenHeight = mActivity!!.window.decorView.rootView.height
        // The root height minus the bottom of the visible frame is the part the keyboard covers.
        // With a root of 2000 px and r.bottom of 1200, this gives 800.
        var softInputHeight = screenHeight - r.bottom
        // From API 20 the difference also includes a navigation bar. With a 126 px bar, 800
        // becomes 674, and with no keyboard it becomes 126 - 126 = 0.
        if (Build.VERSION.SDK_INT >= 20) {
            // When SDK Level >= 20 (Android L), the softInputHeight will contain the height of softButtonsBar (if has)
            softInputHeight -= getSoftButtonsBarHeight()//鍵盤のボタンバーの高さ
        }
        if (softInputHeight < 0) {
            Log.w("EmotionInputDetector", "Warning: value of softInputHeight is below zero!")
        }
        // Only positive readings are saved, so a closed keyboard never overwrites the cached
        // height.
        if (softInputHeight > 0) {
            sp!!.edit().putInt(SHARE_PREFERENCE_TAG, softInputHeight).apply()
        }
        return softInputHeight
    }

    /**
     * 底部虚拟按键栏的高度,在有些手机上存在虚拟按键的情况
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private fun getSoftButtonsBarHeight(): Int {
        val metrics = DisplayMetrics()
        //这个方法获取 可能不是真实屏幕的高度  宽度
        mActivity!!.windowManager.defaultDisplay.getMetrics(metrics)
        val usableHeight = metrics.heightPixels

        //获取当前屏幕的真实高度
        mActivity!!.windowManager.defaultDisplay.getRealMetrics(metrics)
        // getRealMetrics reports the full display, while getMetrics leaves out system decorations.
        // With real 2000 and usable 1874, the bar is 126.
        val realHeight = metrics.heightPixels

        return if (realHeight > usableHeight) realHeight - usableHeight else 0
    }

    fun bindToContent(contentView: View): InputDetector {
        mContentView = contentView
        return this
    }

    fun bindToStampButton(stampButton: View): InputDetector {
        stampButton.setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View) {
                // If canGoTelView returns false, the click only shows the guide popup and no panel
                // changes.
                if(!mActivity!!.canGoTelView()){
                    mActivity!!.showGuideAuthPopup()
                    return
                }
                if (mStampLayout!!.isShown) {//如果表情布局已经显示，则隐藏表情布局
                    hideStampLayout(false)
                } else {
                    if (mPresentLayout!!.isShown) {
                        hidePresentLayout(false)
                        showStampLayout()
                    } else {
                        if (mVoiceLayout!!.isShown)
                        {
                            hideVoiceLayout(false)
                            showStampLayout()
                        }
                        else
                        {
                            showStampLayout()
                        }
                    }
                }
            }
        })
        return this
    }

    fun bindToPresentButton(presentButton: View): InputDetector {
        presentButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mPresentLayout!!.isShown) {//ギフト画面显示中なら、非表示にする
                    hidePresentLayout(false)
                } else {
                    if (mStampLayout!!.isShown) {
                        hideStampLayout(false)
                        showPresentLayout()
                    }
                    else{
                        showPresentLayout()
                    }
                }
            }
        })
        return this
    }

    fun bindToVoiceSendButton(sendVoiceButton: View): InputDetector {
        sendVoiceButton.setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mVoiceLayout!!.isShown) {//如果录音布局已经显示，则隐藏录音布局
                    hideVoiceLayout(false)
                } else {
                    if (mStampLayout!!.isShown) {
                        hideStampLayout(false)
                        // 750 is only the fallback in pixels, used when the measurement is zero
                        // and nothing has been cached yet.
                        showVoiceLayout(750)
                    }
                    else{
                        showVoiceLayout(750)
                    }
                }
            }
        })
        return this
    }

    fun setStampView(stampView: View): InputDetector {
        mStampLayout = stampView
        return this
    }

    fun setPresentView(presentView: View): InputDetector {
        mPresentLayout = presentView
        return this
    }

    fun setVoiceSendView(voiceInputView: View): InputDetector {
        mVoiceLayout = voiceInputView
        return this
    }

    fun build(): InputDetector {
        // ALWAYS_HIDDEN keeps the keyboard closed on entry. ADJUST_RESIZE shrinks the window for
        // the keyboard, so the visible frame that getSupportSoftInputHeight reads reflects it.
        mActivity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return this
    }

    /**
     * This returns true when it closed a panel, so the caller can consume the back press. Each
     * call closes at most one panel, checking stamp, then present, then voice.
     */
    fun interceptBackPress(): Boolean {
        if (mStampLayout!!.isShown) {
            hideStampLayout(false)
            return true
        }
        if (mPresentLayout!!.isShown) {
            hidePresentLayout(false)
            return true
        }
        if (mVoiceLayout!!.isShown) {
            hideVoiceLayout(false)
            return true
        }
        return false
    }

    private fun showStampLayout() {
        var softInputHeight = getSupportSoftInputHeight()
        // When the reading is not positive, the cached height is used, or 220 dp converted to
        // pixels if none is stored.
        if (softInputHeight <= 0) {
            softInputHeight = sp!!.getInt(SHARE_PREFERENCE_TAG, Utils.convertDpToPx(mActivity!!, 220))
        }
        LogUtils.outd("InputKeyboard", "softInputHeight", "", ""+softInputHeight)
        // The height is set before the panel is made visible, so the first layout pass already
        // uses the keyboard height.
        mStampLayout!!.layoutParams.height = softInputHeight
        mStampLayout!!.visibility = View.VISIBLE

    }

    private fun showPresentLayout() {
        var softInputHeight = getSupportSoftInputHeight()
        if (softInputHeight <= 0) {
            softInputHeight = sp!!.getInt(SHARE_PREFERENCE_TAG, Utils.convertDpToPx(mActivity!!, 220))
        }
        mPresentLayout!!.layoutParams.height = softInputHeight
        mPresentLayout!!.visibility = View.VISIBLE

    }

    private fun showVoiceLayout(height: Int) {
        var softInputHeight = getSupportSoftInputHeight()
        if (softInputHeight == 0 ) {
            softInputHeight = sp!!.getInt(SHARE_PREFERENCE_TAG, height)
        }
        mVoiceLayout!!.layoutParams.height = softInputHeight
        mVoiceLayout!!.visibility = View.VISIBLE

    }

    private fun hideStampLayout(showSoftInput:Boolean) {
        // isShown is true only when this view and all its ancestors are visible, so a panel under
        // a hidden parent keeps its current visibility.
        if (mStampLayout!!.isShown) {
            mStampLayout!!.visibility =  View.GONE
        }
    }

    private fun hidePresentLayout(showSoftInput:Boolean) {
        if (mPresentLayout!!.isShown) {
            mPresentLayout!!.visibility =  View.GONE

        }
    }

    private fun hideVoiceLayout(showSoftInput:Boolean) {
        if (mVoiceLayout!!.isShown) {
            mVoiceLayout!!.visibility =  View.GONE
        }
    }

}
