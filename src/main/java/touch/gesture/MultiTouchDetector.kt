/*
 * Turns raw MotionEvents into tap, scroll, pointer-down and pointer-up notifications for
 * subclasses. ACTION_DOWN resets the per-gesture state: down and last positions per pointer id,
 * accumulated distance, tap flag and raw-to-local offset. The move, up and pointer-down handlers
 * return early while that state is null. Moves add up the distance of every pointer. Passing the
 * tap slop rules out a tap, and each time the total reaches the scroll threshold a scroll is
 * reported.
 */
package touch.gesture

import android.view.MotionEvent
import app.image.display.ScreenUtils
import app.replay.session.events.MultiTouchEvent
import app.replay.session.events.PointerTouch
import kotlin.math.abs
import kotlin.math.hypot

abstract class MultiTouchDetector {

    /**
     * Keyed by pointer id; null before the first ACTION_DOWN and after ACTION_CANCEL.
     */
    private var downPoints: MutableMap<Int, FloatPoint?>? = null
    private var lastPoints: MutableMap<Int, FloatPoint?>? = null
    /**
     * Sum of per-pointer movement since the last reported scroll; reset to 0 at each scroll and
     * each ACTION_DOWN.
     */
    private var movedDistance: Float = 0f
    private var isTap: Boolean = false
    /**
     * Raw minus local position of the first pointer at ACTION_DOWN, added to every reported point
     * so all points share the raw coordinate space.
     */
    private var offsetX: Float = 0f
    private var offsetY: Float = 0f

    abstract fun onTap(event: MultiTouchEvent)
    abstract fun onScroll(event: MultiTouchEvent)
    abstract fun onPointerDown(event: MultiTouchEvent)
    abstract fun onPointerUp(event: MultiTouchEvent)

    fun onTouchEvent(event: MotionEvent) {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> onDown(event)
            MotionEvent.ACTION_MOVE -> onMove(event)
            MotionEvent.ACTION_UP -> onUp(event)
            // A cancelled gesture is dropped; later moves are ignored until the next ACTION_DOWN.
            MotionEvent.ACTION_CANCEL -> downPoints = null
            MotionEvent.ACTION_POINTER_DOWN -> onPointerDownEvent(event)
            MotionEvent.ACTION_POINTER_UP -> onPointerUpEvent(event)
        }
    }

    private fun onDown(event: MotionEvent) {
        val pid = event.getPointerId(0)
        val x = event.getX(0)
        val y = event.getY(0)
        offsetX = event.rawX - x
        offsetY = event.rawY - y
        downPoints = HashMap()
        lastPoints = HashMap()
        downPoints!![pid] = FloatPoint(x, y)
        lastPoints!![pid] = FloatPoint(x, y)
        movedDistance = 0f
        isTap = true
    }

    private fun onMove(event: MotionEvent) {
        for (i in pointerRange(event)) {
            downPoints ?: return
            val lp = lastPoints ?: return
            val pointerId = event.getPointerId(i)
            val currPoint = FloatPoint(event.getX(i), event.getY(i))
            val lastPoint = lp[pointerId]
            if (lastPoint != null) {
                // Every pointer's step counts, so two fingers moving 10 each in one event add 20.
                movedDistance += distance(lastPoint, currPoint)
            }
            // Once cleared, isTap stays false for the rest of the gesture, even after scrolls
            // reset movedDistance.
            if (isTap && movedDistance >= TAP_SLOP) {
                isTap = false
            }
            // The total is set to 0 rather than reduced by the threshold, so any overshoot on the
            // reporting step is dropped.
            if (movedDistance >= SCROLL_THRESHOLD) {
                movedDistance = 0f
                onScroll(MultiTouchEvent(pointsFromEvent(event)))
            }
            lp[pointerId] = currPoint
        }
    }

    private fun onUp(event: MotionEvent) {
        val dp = downPoints ?: return
        if (isTap) {
            // A tap reports where the pointers went down, not where they lifted.
            onTap(MultiTouchEvent(pointsFromMap(dp)))
        } else {
            onScroll(MultiTouchEvent(pointsFromEvent(event)))
        }
    }

    private fun onPointerDownEvent(event: MotionEvent) {
        val dp = downPoints ?: return
        val lp = lastPoints ?: return
        val actionIndex = event.actionIndex
        val pointerId = event.getPointerId(actionIndex)
        val point = FloatPoint(event.getX(actionIndex), event.getY(actionIndex))
        // A pointer joining mid-gesture gets entries in both maps, so its moves are measured from
        // here and a tap includes it.
        dp[pointerId] = point
        lp[pointerId] = point
        onPointerDown(MultiTouchEvent(pointsFromEvent(event)))
    }

    private fun onPointerUpEvent(event: MotionEvent) {
        onPointerUp(MultiTouchEvent(pointsFromEvent(event)))
    }

    private fun distance(p1: FloatPoint, p2: FloatPoint): Float {
        return hypot(
            abs(p2.x - p1.x).toDouble(),
            abs(p2.y - p1.y).toDouble()
        ).toFloat()
    }

    private fun pointsFromEvent(event: MotionEvent): List<PointerTouch> {
        return pointerRange(event).map { i ->
            PointerTouch(
                (event.getX(i) + offsetX).toInt(),
                (event.getY(i) + offsetY).toInt(),
                event.getPointerId(i)
            )
        }
    }

    private fun pointsFromMap(downPointsMap: Map<Int, FloatPoint?>): List<PointerTouch> {
        return downPointsMap.entries.mapNotNull { (pointerId, point) ->
            if (point != null) {
                PointerTouch(
                    (point.x + offsetX).toInt(),
                    (point.y + offsetY).toInt(),
                    pointerId
                )
            } else null
        }
    }

    private fun pointerRange(event: MotionEvent): IntRange = 0 until event.pointerCount

    companion object {
        /**
         * Both thresholds scale with the screen diagonal: a diagonal of 2000 gives a tap slop of
         * 60 and a scroll threshold of 140.
         */
        private val TAP_SLOP: Float = ScreenUtils.screenDiagonal * 0.03f
        private val SCROLL_THRESHOLD: Float = ScreenUtils.screenDiagonal * 0.07f
    }

    data class FloatPoint(var x: Float, var y: Float)
}
