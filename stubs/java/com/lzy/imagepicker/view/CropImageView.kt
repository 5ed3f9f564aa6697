// Stand-in for ImagePicker's CropImageView (com.lzy, not served by Maven Central): shows the image
// centre-cropped under a focus frame and crops the centre of the bitmap to the frame's shape.
package com.lzy.imagepicker.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.ImageView

class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    private var focusWidth = (250 * resources.displayMetrics.density).toInt()
    private var focusHeight = focusWidth
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = resources.displayMetrics.density
    }

    init {
        // There is no drag or pinch, so the crop is always the centre, while ImagePicker lets the
        // user move and zoom the image under the frame.
        scaleType = ScaleType.CENTER_CROP
    }

    fun getFocusWidth() = focusWidth

    fun getFocusHeight() = focusHeight

    fun setFocusWidth(width: Int) {
        focusWidth = width
        invalidate()
    }

    fun setFocusHeight(height: Int) {
        focusHeight = height
        invalidate()
    }

    /**
     * The largest centred part of the image with the frame's aspect ratio, scaled to
     * expectWidth x expectHeight. isSaveRectangle is kept for the library's signature.
     */
    fun getCropBitmap(expectWidth: Int, expectHeight: Int, isSaveRectangle: Boolean): Bitmap {
        val out = Bitmap.createBitmap(expectWidth, expectHeight, Bitmap.Config.ARGB_8888)
        val d = drawable ?: return out
        val src = (d as? BitmapDrawable)?.bitmap ?: Bitmap.createBitmap(
            maxOf(d.intrinsicWidth, 1), maxOf(d.intrinsicHeight, 1), Bitmap.Config.ARGB_8888
        ).also { d.setBounds(0, 0, it.width, it.height); d.draw(Canvas(it)) }
        val ratio = focusWidth.toFloat() / maxOf(focusHeight, 1)
        var w = src.width
        var h = (w / ratio).toInt()
        if (h > src.height) {
            h = src.height
            w = (h * ratio).toInt()
        }
        val left = (src.width - w) / 2
        val top = (src.height - h) / 2
        Canvas(out).drawBitmap(src, Rect(left, top, left + w, top + h), Rect(0, 0, expectWidth, expectHeight),
            Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val l = (width - focusWidth) / 2f
        val t = (height - focusHeight) / 2f
        // Only the frame outline is drawn, while ImagePicker also dims the image outside it.
        canvas.drawRect(l, t, l + focusWidth, t + focusHeight, framePaint)
    }
}
