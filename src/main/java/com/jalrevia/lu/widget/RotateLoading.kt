/*
 * While running, draws a 270° arc and advances its start 10° per frame. Each draw schedules the
 * next, so stop() ends the cycle at the following frame.
 */
package com.jalrevia.lu.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.jalrevia.lu.R

/**
 * A turning arc, shown between start() and stop().
 */
class RotateLoading(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = ContextCompat.getColor(context, R.color.colorPrimary)
    }
    private var angle = 0f
    private var running = false

    fun start() {
        running = true
        invalidate()
    }

    fun stop() {
        running = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (!running) return
        // The 6 px inset equals the stroke width, keeping the stroke, half of which lies outside
        // the path, inside the view.
        canvas.drawArc(6f, 6f, width - 6f, height - 6f, angle, 270f, false, paint)
        // The modulo keeps the angle in 0–360. A full turn takes 36 frames, about 0.58 s at 16 ms
        // each.
        angle = (angle + 10f) % 360f
        postInvalidateDelayed(16)
    }
}
