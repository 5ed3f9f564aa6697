/*
 * Lets the user pick one of twelve theme colour swatches, applies it and posts it to the server.
 * initView sizes each swatch from the screen width, marks the swatch that holds the current colour
 * and installs the click handlers. A tap stores the colour in MypageFragment.themeColor, paints
 * themeColorImg, sends the colour as six hex digits and closes the dialog. The dialog's button
 * only dismisses it.
 */
package jp.ne.telronor.voice.ui.fragment.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import jp.ne.telronor.voice.R
import jp.ne.telronor.voice.config.ServerConfig
import jp.ne.telronor.voice.info.savedate.UserDetailInfo
import jp.ne.telronor.voice.task.BasePostAsyncTask
import jp.ne.telronor.voice.ui.fragment.MypageFragment
import jp.ne.telronor.voice.utils.CastImageOutlineProvider

class ThemeColorDialog : DialogFragment() {
    /**
     * Check-mark view that setCheckMark moves onto the swatch holding the current theme colour.
     */
    var check: ImageView? = null


    val colorList = mutableListOf<ImageView>()
    /**
     * The caller must assign this before a swatch is tapped, because the click handler
     * dereferences it with !!.
     */
    var themeColorImg: ImageView? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_theme_color, null)
        initView(view)
        return AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton("閉じる", null)
                .create()
    }
    private fun initView(view: View) {
        check = view.findViewById(R.id.theme_check)
        colorList.apply {
            add(view.findViewById(R.id.theme_yellow))
            add(view.findViewById(R.id.theme_bright_yellow))
            add(view.findViewById(R.id.theme_orange))
            add(view.findViewById(R.id.theme_salmon_pink))
            add(view.findViewById(R.id.theme_pink))
            add(view.findViewById(R.id.theme_strawbelly_pink))
            add(view.findViewById(R.id.theme_purplish_red))
            add(view.findViewById(R.id.theme_blue_purple))
            add(view.findViewById(R.id.theme_blue))
            add(view.findViewById(R.id.theme_sky_blue))
            add(view.findViewById(R.id.theme_green))
            add(view.findViewById(R.id.theme_yellow_green))
        }
        // カラーボタンのlayoutParamを画面サイズから設定
        val display = activity!!.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val dm = context!!.resources.displayMetrics
        // 画面サイズからボタンサイズを計算
        val colorSize = (size.x / dm.density - 16 * 2 - 16) * dm.density * 0.33f
        // カラーボタンをクリック可能にして色を変える
        colorList.forEach {
            it.layoutParams = it.layoutParams.also { p -> p.height = colorSize.toInt() }
            it.outlineProvider = CastImageOutlineProvider()
            // ClipPathを適用する
            it.clipToOutline = true
            it.setOnClickListener {
                MypageFragment.themeColor = getBackgroundColor(it)
                themeColorImg!!.setBackgroundColor(MypageFragment.themeColor)
                // Masking with 0xFFFFFF drops the alpha byte, so 0xFFFF8800 is sent as "FF8800".
                var color = String.format("%06X", 0xFFFFFF and MypageFragment.themeColor)
                sendThemeColor(color)
                dismiss()
            }
            // テーマカラーを選択中の場合
            if (getBackgroundColor(it) == MypageFragment.themeColor) {
                // チェックを付ける
                setCheckMark(it)
            }
        }
    }
    /**
     * Returns 0 for any background that is not a ColorDrawable, and that 0 can match a stored
     * theme colour of 0.
     */
    private fun getBackgroundColor(v: View): Int {
        val bg = v.background
        return if (bg is ColorDrawable) {
            bg.color
        } else {
            0
        }
    }
    /**
     * Aligns the check mark's right and top edges with the swatch's, so the mark must sit in a
     * ConstraintLayout.
     */
    private fun setCheckMark(v: View) {
        val lp = check!!.layoutParams as ConstraintLayout.LayoutParams
        lp.rightToRight = v.id
        lp.topToTop = v.id
        check!!.layoutParams = lp
    }

    private fun sendThemeColor(color: String) {
        val params = mutableMapOf("cast_id" to UserDetailInfo.userId, "color" to color)
        val url = ServerConfig.THEME_COLOR_URL
        BasePostAsyncTask(context!!, params, url).execute("")
    }
}
