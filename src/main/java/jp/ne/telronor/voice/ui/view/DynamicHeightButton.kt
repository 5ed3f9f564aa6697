/*
 * A button whose height is its width times the aspect_ratio attribute from the DynamicHeightView
 * styleable. The ratio is read once at construction, and onMeasure derives the height from
 * whatever width the parent offers.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import jp.ne.telronor.voice.R

class DynamicHeightButton(context: Context, attrs: AttributeSet) : AppCompatButton(context, attrs) {
    private var mAspectRatio = 0f

    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.DynamicHeightView, 0, 0)
        try {
            mAspectRatio = typedArray.getFloat(R.styleable.DynamicHeightView_aspect_ratio, 0f)
        } finally {
            typedArray.recycle()
        }
        // A missing attribute defaults to 0 and negatives are clamped to 0; either way the button
        // measures zero height.
        if (mAspectRatio < 0) {
            mAspectRatio = 0f
        }
    }

    /**
     * The height is width times ratio, truncated, so width 300 with ratio 0.5 gives 150, and the
     * parent's height spec is ignored. super.onMeasure then receives that height as EXACTLY, so
     * the button's content is laid out at the derived height.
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
}
