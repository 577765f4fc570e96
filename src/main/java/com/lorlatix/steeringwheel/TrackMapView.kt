/*
 * updatePosition appends a world point and invalidates the view. onDraw then rebuilds the bounds,
 * one shared scale and the centring offsets from the whole list, joins the points into one stroked
 * path and puts a dot on the newest point. Nothing is drawn before the first point arrives.
 */
package com.lorlatix.steeringwheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View

/**
 * Draws the path the car has driven so far, seen from above and scaled to fit the view with its
 * proportions kept, and marks the car's latest place.
 */
class TrackMapView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * World x is kept in PointF.x and world z in PointF.y, which onDraw maps to screen y.
     */
    private val points = mutableListOf<PointF>()

    private val pathPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = 0xFFC0CAF5.toInt()
    }

    private val carPaint = Paint().apply { color = 0xFFFF6B6B.toInt() }

    /** Adds the car's place (x, z in world units) to the driven path and redraws. */
    fun updatePosition(x: Float, z: Float) {
        points.add(PointF(x, z))
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (points.isEmpty()) return
        val margin = 8f
        val minX = points.minOf { it.x }
        val minZ = points.minOf { it.y }
        val spanX = points.maxOf { it.x } - minX
        val spanZ = points.maxOf { it.y } - minZ
        // One scale for both axes keeps the track's proportions. A single point has no span.
        val scale = minOf((width - 2 * margin) / spanX, (height - 2 * margin) / spanZ)
            .takeIf { it.isFinite() } ?: 0f
        // Centres the scaled track in the view.
        val left = (width - spanX * scale) / 2
        // For a 216 by 116 view and a track 100 wide and 50 deep, scale is min(200/100, 100/50) =
        // 2, and left and top both come to 8.
        val top = (height - spanZ * scale) / 2

        val path = Path()
        points.forEachIndexed { i, p ->
            val px = left + (p.x - minX) * scale
            val py = top + (p.y - minZ) * scale
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        canvas.drawPath(path, pathPaint)
        // With a single point the scale is 0, so the dot lands at the view centre.
        val car = points.last()
        canvas.drawCircle(left + (car.x - minX) * scale, top + (car.y - minZ) * scale, 6f, carPaint)
    }
}
