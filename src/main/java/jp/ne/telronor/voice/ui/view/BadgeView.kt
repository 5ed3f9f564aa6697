/*
 * A badge made of an image and a count label, inflated from view_badge into this FrameLayout. Both
 * constructors inflate, bind the two children and then call initialize, which hides the label and
 * sets the image from the BadgeView styled attributes; setCount later fills and shows the label.
 */
package jp.ne.telronor.voice.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import jp.ne.telronor.voice.R

class BadgeView : FrameLayout {
    internal var mImageView: ImageView
    internal var mTextView: TextView

    companion object {
        private var MAX_COUNT = 99
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_badge, this, true)
        mImageView = findViewById<View>(R.id.image) as ImageView
        mTextView = findViewById<View>(R.id.text) as TextView
        initialize(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_badge, this, true)
        mImageView = findViewById<View>(R.id.image) as ImageView
        mTextView = findViewById<View>(R.id.text) as TextView
        initialize(context, attrs, defStyleAttr)
    }

    private fun initialize(context: Context, attrs: AttributeSet, defStyleAttr: Int) {
        mTextView.visibility = View.GONE

        // Index 0 is the first attribute of the BadgeView styleable; recycling in finally releases
        // the TypedArray even if reading throws.
        val array = context.obtainStyledAttributes(attrs, R.styleable.BadgeView, defStyleAttr, 0)
        try {
            mImageView.setImageDrawable(array.getDrawable(0))
        } finally {
            array.recycle()
        }
    }

    fun setCount(count: Int) {
        // Counts above MAX_COUNT are capped: 150 shows 99 followed by the plus string.
        mTextView.text = if (count <= MAX_COUNT) {
            count.toString()
        } else {
            MAX_COUNT.toString() + resources.getString(R.string.plus)
        }

        // Zero or negative counts hide the label, though its text is still set.
        mTextView.visibility = if (count > 0) View.VISIBLE else View.GONE
    }
}
