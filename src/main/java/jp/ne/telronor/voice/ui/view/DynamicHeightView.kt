/*
 * Sizes a view so that its height equals its measured width times a ratio read from the
 * DynamicHeightView styleable. The constructor reads the ratio once and clamps it, and each
 * onMeasure pass derives the height from the incoming width spec.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import jp.ne.telronor.voice.R

/**
 * 画面の横幅に対して縦の長さが aspectRatio 倍であることを保証する
 * 例) aspectRatio = 0.5f の場合
 * ______________
 * |              |
 * _______________
 * になり、横幅比で [1 : 2]となることが保証される
 */
class DynamicHeightView : View {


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

        // A negative ratio would give a negative height, so it is clamped to 0, which gives a
        // zero-height view.
        if(aspectRatio < 0.0f)
            aspectRatio = 0.0f;
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, a width of 400 px with ratio 0.5 gives a height of 200, with the product
        // truncated toward zero.
        val height = (width * aspectRatio).toInt();
        setMeasuredDimension(width, height);

        // super.onMeasure sets the final size, so the height spec is forced to EXACTLY to keep the
        // derived height.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
                     MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

}
