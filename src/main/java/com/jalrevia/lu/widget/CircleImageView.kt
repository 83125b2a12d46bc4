/*
 * Rebuilds a bitmap on every draw: the drawable is rendered, stretched to exactly the view's width
 * and height, so a 200×100 image in a 100×100 view is squashed, and then rounded.
 */
package com.jalrevia.lu.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import com.jalrevia.lu.util.getRoundedCornerBitmap
import com.jalrevia.lu.util.toBitmap

/**
 * Shows its image scaled to the view and cut to a circle.
 */
class CircleImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    override fun onDraw(canvas: Canvas) {
        val image = drawable
        // Plain drawing is used when there is nothing to scale: no drawable, no intrinsic size
        // (for example a color), or no layout size yet.
        if (image == null || image.intrinsicWidth <= 0 || image.intrinsicHeight <= 0 || width == 0 || height == 0) {
            super.onDraw(canvas)
            return
        }
        val round = Bitmap.createScaledBitmap(image.toBitmap(), width, height, true).getRoundedCornerBitmap(0)
        canvas.drawBitmap(round, 0f, 0f, null)
    }
}
