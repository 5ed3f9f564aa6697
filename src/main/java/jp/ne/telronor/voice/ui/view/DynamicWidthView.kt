/*
 * Sizes a view so that its width equals its measured height times a ratio read at construction,
 * with the ratio clamped to be non-negative.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import jp.ne.telronor.voice.R

/**
 * 画面の縦幅に対して横の長さが aspectRatio 倍であることを保証する
 * 例) aspectRatio = 0.5f の場合
 *    --">____|
 *              |
 *         -----|
 * になり、縦幅比で [1 : 2]となることが保証される
 */
class DynamicWidthView : View {

    private var aspectRatio = 0f;


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
          context.theme.obtainStyledAttributes(attrs, R.styleable.DynamicHeightView, 0, 0)
              .apply {
                  try {
                      aspectRatio = getFloat(0, 0.0f);
                  } finally {
                      recycle();
                  }
              }

        // A negative ratio is clamped to 0, which gives a view of zero width.
        if(aspectRatio < 0.0f)
            aspectRatio = 0.0f;
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.getSize(heightMeasureSpec);
        // For example, a height of 300 px with ratio 0.5 gives a width of 150, truncated toward
        // zero.
        val width= (height * aspectRatio).toInt();
        setMeasuredDimension(width, height);
        // Both rebuilt specs keep their incoming modes, so super.onMeasure sets the final size
        // from the derived width and the height spec size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec)));
    }


}
