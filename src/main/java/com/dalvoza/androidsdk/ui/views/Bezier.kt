/*
 * Draws one cubic Bezier segment of a stroke as a row of dots whose width eases from startWidth to
 * endWidth. The dot count follows an estimate of the curve's length, and the paint's width and
 * color are restored afterwards.
 */
package com.dalvoza.androidsdk.ui.views

import android.graphics.Canvas
import android.graphics.Paint

/**
 * A cubic curve of a drawn stroke, drawn with a width that changes from its start to its end.
 */
class Bezier(
    private val start: Point,
    private val control1: Point,
    private val control2: Point,
    private val end: Point
) {
    var color: Int = 0

    fun draw(canvas: Canvas, paint: Paint, startWidth: Float, endWidth: Float) {
        val originalWidth = paint.strokeWidth
        val originalColor = paint.color
        paint.color = color
        // There is one step per unit of estimated length, with at least one step. A length of 12.3
        // gives 13 steps and 14 dots, at t = 0, 1/13 … 1.
        val steps = Math.max(1, Math.ceil(length().toDouble()).toInt())
        for (i in 0..steps) {
            val t = i.toFloat() / steps
            // Cubing t keeps the width near startWidth for most of the curve. At t = 0.5, only an
            // eighth of the change is applied.
            paint.strokeWidth = startWidth + t * t * t * (endWidth - startWidth)
            canvas.drawPoint(at(t, start.x, control1.x, control2.x, end.x), at(t, start.y, control1.y, control2.y, end.y), paint)
        }
        // Restoring the width and color lets the caller reuse the same paint for the next segment.
        paint.strokeWidth = originalWidth
        paint.color = originalColor
    }

    private fun length(): Float {
        var length = 0f
        var x = start.x
        var y = start.y
        // Sums ten chords between sampled points, which never exceeds the true arc length.
        for (i in 1..10) {
            val t = i / 10f
            val nextX = at(t, start.x, control1.x, control2.x, end.x)
            val nextY = at(t, start.y, control1.y, control2.y, end.y)
            length += Math.hypot((nextX - x).toDouble(), (nextY - y).toDouble()).toFloat()
            x = nextX
            y = nextY
        }
        return length
    }

    /**
     * Evaluates the cubic in Bernstein form; t = 0 gives p0 and t = 1 gives p3.
     */
    private fun at(t: Float, p0: Float, p1: Float, p2: Float, p3: Float): Float {
        val u = 1 - t
        return u * u * u * p0 + 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t * p3
    }
}
