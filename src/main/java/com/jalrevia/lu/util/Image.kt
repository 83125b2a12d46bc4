/*
 * Bitmap helpers. One draws a Drawable onto a new bitmap at its intrinsic size. The other masks a
 * bitmap to rounded corners or to a circle. The mask first draws an opaque shape on a transparent
 * ARGB canvas, then draws the source with SRC_IN, so only the pixels inside that shape are kept.
 */
package com.jalrevia.lu.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

fun Drawable.toBitmap(): Bitmap {
    val width = intrinsicWidth
    val height = intrinsicHeight
    // Opaque drawables get RGB_565, which has no alpha and uses half the memory, while anything
    // else needs ARGB_8888 to keep its transparency.
    val bitmap = Bitmap.createBitmap(width, height, if (opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
    val canvas = Canvas(bitmap)
    setBounds(0, 0, width, height)
    draw(canvas)
    return bitmap
}

fun Bitmap.getRoundedCornerBitmap(pixels: Int): Bitmap {
    val output: Bitmap = Bitmap.createBitmap(width,
            height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)

    val paint = Paint()
    val rect = Rect(0, 0, width, height)

    paint.isAntiAlias = true
    paint.color = -0xbdbdbe
    canvas.drawARGB(0, 0, 0, 0)
    // pixels == 0 draws a circle instead of rounded corners
    if (pixels != 0)
        canvas.drawRoundRect(RectF(rect), pixels.toFloat(), pixels.toFloat(), paint)
    else
        canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(), (width / 2).toFloat(), paint)

    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

    canvas.drawBitmap(this, rect, rect, paint)
    return output
}
