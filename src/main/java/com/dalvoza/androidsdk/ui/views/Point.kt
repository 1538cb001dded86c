package com.dalvoza.androidsdk.ui.views

/**
 * A touch point of a drawing, with the time it was recorded.
 */
class Point(var x: Float, var y: Float, val time: Long = 0) {

    /**
     * Distance from [start] per millisecond of the time between them.
     */
    fun velocityFrom(start: Point): Float {
        val distance = Math.hypot((x - start.x).toDouble(), (y - start.y).toDouble()).toFloat()
        // 0/0 would be NaN; x/0 is Infinity, which the stroke width clamps.
        return if (distance == 0f) 0f else distance / (time - start.time)
    }
}
