/*
 * An image view that takes its height from width times the same aspect_ratio attribute and draws
 * its bitmap cropped to a circle. onDraw crops the bitmap to a centred square with getSquareBitmap
 * and scales it to the canvas's shorter side. It then paints a circle through a bitmap shader on a
 * shared anti-aliased paint whose shader is replaced on each draw.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import jp.ne.telronor.voice.R

class DynamicHeightCircleView(context: Context, attrs: AttributeSet) :
    AppCompatImageView(context, attrs) {
    private var mAspectRatio = 0f
    private val paint: Paint
    private var canvasSize = 0

    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.DynamicHeightView, 0, 0)
        try {
            mAspectRatio = typedArray.getFloat(R.styleable.DynamicHeightView_aspect_ratio, 0f)
        } finally {
            typedArray.recycle()
        }
        // A missing or negative ratio leaves 0, so the view measures zero height and onDraw
        // returns early.
        if (mAspectRatio < 0) {
            mAspectRatio = 0f
        }
        paint = Paint()
        paint.isAntiAlias = true
    }

    /**
     * Width 200 with ratio 1.0 measures 200x200; the height is passed to super as EXACTLY.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val specHeight = (specWidth * mAspectRatio).toInt()
        this.setMeasuredDimension(specWidth, specHeight)
        val wSpe = View.MeasureSpec.makeMeasureSpec(
            specWidth,
            View.MeasureSpec.getMode(widthMeasureSpec)
        )
        val hSpe = View.MeasureSpec.makeMeasureSpec(
            specHeight,
            View.MeasureSpec.EXACTLY
        )
        super.onMeasure(wSpe, hSpe)
    }

    override fun onDraw(canvas: Canvas) {
        // super.onDraw is not called, so the image is drawn only as the circle; no drawable, a
        // non-bitmap one, or a zero-sized view draws nothing.
        val drawable = drawable as? BitmapDrawable ?: return
        if (width == 0 || height == 0) {
            return
        }
        val srcBitmap = drawable.bitmap ?: return
        val bitmap = getSquareBitmap(srcBitmap)
        // Using the shorter side keeps the circle inside the canvas: a 200x120 canvas gives 120
        // and a circle centred at (60, 60). It is anchored at the top-left, not centred
        // horizontally.
        canvasSize = canvas.width
        if (canvas.height < canvasSize) {
            canvasSize = canvas.height
        }
        // A new scaled bitmap and shader are made on every draw.
        val avatar = Bitmap.createScaledBitmap(bitmap, canvasSize, canvasSize, false)
        val shader = BitmapShader(
            avatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP
        )
        paint.shader = shader
        // The radius is one pixel less than half the size, so the circle's edge stays inside the
        // scaled bitmap.
        canvas.drawCircle(
            (canvasSize / 2).toFloat(),
            (canvasSize / 2).toFloat(),
            (canvasSize / 2 - 1).toFloat(),
            paint
        )
    }

    /**
     * Returns a square bitmap as is; otherwise it copies the middle square, as wide as the shorter
     * side. The negative offset shifts the source so its centre lands in the square: 400x300 gives
     * dim 300 and an x offset of -50.
     */
    private fun getSquareBitmap(srcBmp: Bitmap): Bitmap {
        val dstBmp: Bitmap
        if (srcBmp.width == srcBmp.height) {
            dstBmp = srcBmp
        } else {
            val dim = Math.min(srcBmp.width, srcBmp.height)
            dstBmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(dstBmp)
            if (srcBmp.width > dim) {
                canvas.drawBitmap(
                    srcBmp,
                    ((dim - srcBmp.width) / 2).toFloat(),
                    0f,
                    null as Paint?
                )
            } else {
                canvas.drawBitmap(
                    srcBmp, 0f, ((dim - srcBmp.height) / 2).toFloat(),
                    null as Paint?
                )
            }
        }
        return dstBmp
    }
}
