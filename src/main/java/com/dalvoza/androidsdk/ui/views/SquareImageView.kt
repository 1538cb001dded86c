/*
 * Keeps an image view square: after the normal measure pass, both sides are set to a fixed side
 * length if one was given, or else to the measured height or width, depending on which side bounds
 * it.
 */
package com.dalvoza.androidsdk.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

internal class SquareImageView : AppCompatImageView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    enum class BoundedBy {
        WIDTH,
        HEIGHT
    }

    private var boundedBy: BoundedBy? = null

    private var sideDimension = 0

    fun setBoundedBy(boundedBy: BoundedBy?) {
        this.boundedBy = boundedBy
    }

    fun setSideDimension(maxDimension: Int) {
        sideDimension = maxDimension
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Any value other than HEIGHT, including the default null, squares the view on its width;
        // a side of 0 or less falls back to the measured size.
        if (boundedBy == BoundedBy.HEIGHT) {
            val side = if (sideDimension > 0) sideDimension else measuredHeight
            setMeasuredDimension(side, side)
        } else {
            val side = if (sideDimension > 0) sideDimension else measuredWidth
            setMeasuredDimension(side, side)
        }
    }
}
