package com.telravan.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Circular progress ring with an optional stop icon in the center.
 * A negative progress draws a continuously spinning arc.
 */
class CircularProgressView(context: Context) : View(context) {

    // ── Public configuration ──

    /** 0.0–1.0 = progress arc. -1 = spinning (continuous) animation. */
    var progress: Float = -1f   // default spinning
        set(v) { field = v; invalidate() }

    /** Track ring color (base circle stroke). */
    var trackColor: Int = 0x40FFFFFF   // rgba(255,255,255,0.25)

    /** Progress arc color. */
    var progressColor: Int = Color.WHITE

    /** Stroke width of the track and progress rings. */
    var strokeWidth: Float = 6f

    /** Whether to show stop icon in center. */
    var showStop: Boolean = true

    // ── Internal state ──

    private var spinAngle: Float = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    private val stopPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE // white stop symbol
    }

    // ── Drawing ──

    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The radius is inset by the full stroke width so the ring stays inside the view; a 100x80
        // view with stroke 6 gives radius 34.
        val radius = minOf(width, height) / 2f - strokeWidth

        rect.set(cx - radius, cy - radius, cx + radius, cy + radius)

        // Track ring
        paint.color = trackColor
        paint.strokeWidth = strokeWidth
        canvas.drawCircle(cx, cy, radius, paint)

        // Progress arc
        paint.color = progressColor
        paint.strokeCap = Paint.Cap.ROUND

        // Any negative progress spins. Each frame advances 8 degrees and redraws after 16 ms, so
        // one turn takes 45 frames, about 0.7 s.
        if (progress < 0f) {
            spinAngle += 8f
            if (spinAngle >= 360f) spinAngle -= 360f
            val sweepAngle = 90f
            canvas.drawArc(rect, spinAngle, sweepAngle, false, paint)
            postInvalidateDelayed(16)
        } else {
            // Starts at -90 degrees (top) and sweeps clockwise; progress 0.25 gives a 90-degree
            // quarter arc.
            val sweepAngle = 360f * progress
            canvas.drawArc(rect, -90f, sweepAngle, false, paint)
        }

        // Stop icon (rounded square)
        if (showStop) {
            // The icon follows the arc color, replacing the white set at construction.
            stopPaint.color = progressColor
            // The half-side is 35% of the radius, and the corner radius is 20% of that half-side.
            val stopSize = radius * 0.35f
            canvas.drawRoundRect(
                cx - stopSize, cy - stopSize,
                cx + stopSize, cy + stopSize,
                stopSize * 0.2f, stopSize * 0.2f,
                stopPaint
            )
        }
    }
}
