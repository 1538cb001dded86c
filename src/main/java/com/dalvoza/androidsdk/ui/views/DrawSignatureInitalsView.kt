/*
 * Captures finger strokes for a signature or initials on an offscreen bitmap, which onDraw copies
 * to the screen. Touch events turn into timestamped points for addPoint, which widens the crop
 * bounds and passes them to drawPoints, where each run of four points becomes a Bezier whose width
 * follows the pen's speed. The crop bounds, empty flag, bitmap and canvas are shared by measuring,
 * sizing and drawing, so onMeasure and onSizeChanged must run before touches are recorded.
 * Registered listeners hear about every handled touch event.
 */
package com.dalvoza.androidsdk.ui.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.dalvoza.androidsdk.ui.R
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.ArrayList

internal class DrawSignatureInitalsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {
    private val VELOCITY_WEIGHT = 10.0f
    private val VELOCITY_RANGE = 3.0f
    private var strokeWidth: Float
    private var desiredDash: Float
    private var color = Color.BLACK
    private var lastWidth: Float
    private lateinit var cropTopLeft: Point
    private lateinit var cropBottomRight: Point
    private var aspect: Float
    private var empty = true
    private var bitmap: Bitmap? = null
    private var currentX = 0f
    private var currentY = 0f
    private val points: MutableList<Point> = ArrayList()
    private var pointIndex = 0
    private val penPaint: Paint
    private val borderPaint: Paint
    private lateinit var canvas: Canvas

    init {
        // The first curve starts mid-band: 10 - 3 / 2 = 8.5.
        lastWidth = (VELOCITY_WEIGHT - VELOCITY_RANGE / 2)
        isFocusable = true
        penPaint = Paint()
        penPaint.isAntiAlias = true
        penPaint.color = Color.BLACK
        penPaint.strokeWidth = 5f
        penPaint.strokeJoin = Paint.Join.ROUND
        penPaint.strokeCap = Paint.Cap.ROUND
        currentY = Float.NaN
        currentX = Float.NaN
        // The aspect attribute defaults to 1.0 when absent, and the typed array is recycled as
        // soon as it has been read.
        val a = context.obtainStyledAttributes(attrs, R.styleable.DrawSignatureInitalsView)
        aspect = a.getFloat(R.styleable.DrawSignatureInitalsView_aspect, 1.0f)
        a.recycle()
        // Attributes for the crop outline
        strokeWidth = 2.0f
        desiredDash = 10.0f
        borderPaint = Paint()
        borderPaint.color = Color.DKGRAY
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = strokeWidth
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        canvas = Canvas(newBitmap)
        val perim = ((canvas.width + canvas.height) - 2 * strokeWidth) * 2
        // The dash length is stretched so that whole dash-gap pairs fit the outline; for a 300x200
        // view, perim = (500 - 4) * 2 = 992, 992 / 40 rounds to 25, and spaceLength = 992 / 100 =
        // 9.92, which gives 50 pairs.
        val spaceLength = desiredDash * perim / (4 * desiredDash * Math.round(perim / (4 * desiredDash)))
        val intervals = floatArrayOf(spaceLength, spaceLength)
        borderPaint.pathEffect = DashPathEffect(intervals, spaceLength / 2)
        // clear wipes the new canvas and marks the view empty; any old drawing is then scaled to
        // fill the new size and the flag is set back, so a resize keeps the signature.
        clear()
        if (bitmap != null) {
            val src: Rect?
            src = Rect(0, 0, canvas.width, canvas.height)
            canvas.drawBitmap(bitmap!!, null, src, null)
            empty = false
        }
        // The bitmap is swapped only after the old one has been copied into the new canvas.
        bitmap = newBitmap
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Bounds are reset only while nothing is drawn: top-left starts at the far corner and
        // bottom-right at the origin, so the first stored point moves both. The full spec size is
        // used in every measure mode.
        if (isEmpty) {
            cropTopLeft = Point(width.toFloat(), height.toFloat())
            cropBottomRight = Point(0f, 0f)
        }
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap!!, 0f, 0f, null)
        }
    }

    private fun addPoint(newPoint: Point?) {
        // Points that arrive before the first measure are dropped entirely, because the bounds do
        // not exist yet.
        if (newPoint != null && ::cropTopLeft.isInitialized && ::cropBottomRight.isInitialized) {
            // While empty, the first point of a stroke replaces the bound. Coordinates outside the
            // view are never stored, so the crop stays inside the canvas.
            if (isEmpty && points.isEmpty() || newPoint.x < cropTopLeft.x) {
                if (newPoint.x >= 0) {
                    cropTopLeft.x = newPoint.x
                }
            }
            if (isEmpty && points.isEmpty() || newPoint.y < cropTopLeft.y) {
                if (newPoint.y >= 0) {
                    cropTopLeft.y = newPoint.y
                }
            }
            if (isEmpty && points.isEmpty() || newPoint.x > cropBottomRight.x) {
                if (newPoint.x <= canvas.width) {
                    cropBottomRight.x = newPoint.x
                }
            }
            if (isEmpty && points.isEmpty() || newPoint.y > cropBottomRight.y) {
                if (newPoint.y <= canvas.height) {
                    cropBottomRight.y = newPoint.y
                }
            }
            // Every accepted point is kept, even one outside the view; only the bounds skip it.
            points.add(newPoint)
            drawPoints()
        }
    }

    private fun drawPoints() {
        // Stepping pointIndex by three makes each curve start where the last one ended, so points
        // 0-3 form the first curve and 3-6 the next.
        if (points.size >= 4 && pointIndex + 4 <= points.size) {
            val startPoint = points[pointIndex]
            val controlPoint1 = points[pointIndex + 1]
            val controlPoint2 = points[pointIndex + 2]
            val endPoint = points[pointIndex + 3]
            val curve = Bezier(startPoint, controlPoint1, controlPoint2, endPoint)
            curve.color = color
            val velocity = endPoint.velocityFrom(startPoint)
            // The width input is the inverse of the speed between the curve's ends: a velocity of
            // 2 gives 10 / 2 = 5, which strokeWidth lifts to 8, so fast strokes draw at the thin
            // end of the band.
            val newWidth = strokeWidth(VELOCITY_WEIGHT * 1 / velocity)
            // The width runs from the previous curve's end width to the new one, so joined curves
            // have no step in thickness.
            addBezier(curve, lastWidth, newWidth)
            invalidate()
            lastWidth = newWidth
            pointIndex += 3
            empty = false
        }
    }

    /**
     * Values from 7 to 13 pass through unchanged; above 13 the result is 12 and below 7 it is 8.
     */
    private fun strokeWidth(velocity: Float): Float {
        return if (velocity > VELOCITY_WEIGHT + VELOCITY_RANGE) {
            2 + VELOCITY_WEIGHT
        } else if (velocity < VELOCITY_WEIGHT - VELOCITY_RANGE) {
            VELOCITY_WEIGHT - 2
        } else {
            velocity
        }

    }

    // draw the curve onto the offscreen canvas, creating the bitmap if needed
    private fun addBezier(curve: Bezier, startWidth: Float, endWidth: Float) {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap!!)
        }
        curve.draw(canvas, penPaint, startWidth, endWidth)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Masking drops the pointer-index bits, so multi-touch variants compare as their base
        // action.
        val action = event.action and MotionEvent.ACTION_MASK
        if (action == MotionEvent.ACTION_DOWN) {
            currentX = event.x
            currentY = event.y
            addPoint(Point(currentX, currentY, event.eventTime))
            // keep the parent view from intercepting the drawing gesture
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // Move and up events can batch several samples; replaying the history in order, each
            // sample with its own timestamp, keeps the curve shape and the speed-based width
            // accurate before the latest position is added.
            val historySize = event.historySize
            for (i in 0 until historySize) {
                val historicalX = event.getHistoricalX(i)
                val historicalY = event.getHistoricalY(i)
                val historicalT = event.getHistoricalEventTime(i)
                addPoint(Point(historicalX, historicalY, historicalT))
            }
            addPoint(Point(event.x, event.y, event.eventTime))
        }
        when (action) {
            MotionEvent.ACTION_UP -> {
                // A dot at the lift position leaves a mark even for a tap, whose two points never
                // complete a curve; the points are then dropped so that the next stroke starts a
                // fresh chain.
                canvas.drawPoint(event.x, event.y, penPaint)
                invalidate()
                currentX = Float.NaN
                currentY = Float.NaN
                points.clear()
                pointIndex = 0
                // there is no move when ACTION_UP, so reset parent view scrolling
                parent.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_CANCEL -> {
                currentX = Float.NaN
                currentY = Float.NaN
                points.clear()
                pointIndex = 0
                // there is no move when ACTION_CANCEL, so reset parent view scrolling
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        if (points.size >= 4 && pointIndex + 4 <= points.size) {
            while (pointIndex + 1 <= points.size) {
                drawPoints()
            }
        }

        // Listeners are told after every handled event, not only the first, with null old and new
        // values; returning true keeps the rest of the gesture coming to this view.
        notifyListeners(EVENT)
        return true
    }

    private val listener = ArrayList<PropertyChangeListener>()

    private fun notifyListeners(property: String) {
        for (listener in listener) {
            listener.propertyChange(PropertyChangeEvent(this, property, null, null))
        }
    }

    fun clear() {
        // Before the first size change there is no canvas, so clearing does nothing.
        if (!::canvas.isInitialized) {
            return
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // Marking the view empty lets the next onMeasure reset the crop bounds and the next
        // stroke's first point seed them again.
        empty = true
        invalidate()
    }

    fun getBitmap(): Bitmap? {
        return bitmap
    }

    fun getCropTopLeft(): Point {
        // Before the first measure, a fresh zero point is returned; after it, the live object,
        // which later strokes keep changing.
        return if (::cropTopLeft.isInitialized) cropTopLeft else Point(0f, 0f)
    }

    fun getCropBottomRight(): Point {
        return if (::cropBottomRight.isInitialized) cropBottomRight else Point(0f, 0f)
    }

    val isEmpty: Boolean
        get() = empty

    fun setColor(color: Int) {
        this.color = color
    }

    fun addChangeListener(newListener: PropertyChangeListener) {
        this.listener.add(newListener)
    }

    fun setBitmap(newBitmap: Bitmap) {
        // Only the displayed bitmap changes; the empty flag and crop bounds are left as they are.
        bitmap = newBitmap
        invalidate()
    }

    fun setCropBottomRight(cropBottomRight: Point) {
        // The given object becomes the one that addPoint compares against and moves.
        this.cropBottomRight = cropBottomRight
    }

    fun setCropTopLeft(cropTopLeft: Point) {
        this.cropTopLeft = cropTopLeft
    }

    companion object {
        private const val EVENT = "draw started"
    }
}
