/*
 * Runs a camera screen that takes one picture, crops it and writes it as a JPEG to the URI in the
 * starting intent. It then returns that URI as the result. Intent extras set the orientation, the
 * lens and the tip text. onPictureTaken downsamples, rotates, crops, compresses and finishes with
 * RESULT_OK. The camera starts in onResume, stops in onPause and is released in onDestroy.
 */
package com.jalrevia.lu

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.Facing

class TakePhotoActivity : BaseActivity() {
    /**
     * Set from intent.data in onCreate, which throws if the caller passed no URI.
     */
    lateinit var output: Uri

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_take_photo)
        // The same orientation later decides the rotation applied to the captured picture.
        requestedOrientation = intent.getIntExtra(OR, SCREEN_ORIENTATION_PORTRAIT)
        output = intent.data!!
        findViewById<TextView>(R.id.tipText).text = intent.getStringExtra(TIPS) ?: ""
        findViewById<CameraView>(R.id.camera).facing =
            if (intent.getIntExtra(FACE, 0) == 0) Facing.BACK else Facing.FRONT
        findViewById<CameraView>(R.id.camera).addCameraListener(object : CameraListener() {
            @SuppressLint("WrongThread")
            override fun onPictureTaken(jpeg: ByteArray) {
                println("picture taken")


                // On any failure the stack trace is printed and the activity stays open with no
                // result set.
                try {
                    val bitmap =
                        decodeBitmap(jpeg, 1920, 1080)
                    val or = requestedOrientation

                    val matrix = Matrix()
                    // Only reverse landscape rotates the image by 180 degrees. The other listed
                    // orientations, and any unlisted value, leave the matrix as identity.
                    when (or) {
                        SCREEN_ORIENTATION_PORTRAIT -> {
                            matrix.setRotate(0f)

                        }
                        SCREEN_ORIENTATION_LANDSCAPE -> {
                            matrix.setRotate(0f)

                        }
                        SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> {
                            matrix.setRotate(180f)

                        }
                        SCREEN_ORIENTATION_REVERSE_PORTRAIT -> {
                            matrix.setRotate(0f)

                        }

                    }
                    val bitmap1 = Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.width,
                        bitmap.height,
                        matrix,
                        true
                    )
                    // createBitmap may return the source itself when the matrix is identity, so
                    // the source is recycled only when a new bitmap was made.
                    if (bitmap1 != bitmap)
                        bitmap.recycle()
                    // Keep the central 70% of the picture
                    val rect = RectF(
                        0.15f * bitmap1.width,
                        0.15f * bitmap1.height,
                        0.85f * bitmap1.width,
                        0.85f * bitmap1.height
                    )

                    // For example, a 1000x750 image is cropped from (150, 112) to a size of
                    // 700x525 pixels, because toInt truncates each float.
                    val bm1 = Bitmap.createBitmap(
                        bitmap1,
                        rect.left.toInt(),
                        rect.top.toInt(),
                        rect.width().toInt(),
                        rect.height().toInt()
                    )
                    bitmap1.recycle()

                    val outputStream = contentResolver.openOutputStream(output)!!
                    bm1.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                    outputStream.flush()
                    outputStream.close()
                    bm1.recycle()
                    val intent = Intent()
                    intent.data = output
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        findViewById<ImageView>(R.id.imageView13).setOnClickListener {
            findViewById<CameraView>(R.id.camera).captureSnapshot()
        }
        findViewById<ImageView>(R.id.imageView14).setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<CameraView>(R.id.camera).start()
    }

    override fun onPause() {
        findViewById<CameraView>(R.id.camera).stop()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<CameraView>(R.id.camera).destroy()
    }


    /**
     * It decodes at full size only when both limits are at least Int.MAX_VALUE. Otherwise a first
     * pass reads only outWidth and outHeight, and a second pass decodes with the computed
     * inSampleSize.
     */
    fun decodeBitmap(source: ByteArray, maxWidth: Int, maxHeight: Int): Bitmap {
        var bitmap: Bitmap
        if (maxWidth >= Integer.MAX_VALUE && maxHeight >= Integer.MAX_VALUE) {
            bitmap = BitmapFactory.decodeByteArray(source, 0, source.size)
        } else {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(source, 0, source.size, options)
            options.inSampleSize = computeSampleSize(
                options.outWidth,
                options.outHeight,
                maxWidth,
                maxHeight
            )
            options.inJustDecodeBounds = false
            bitmap = BitmapFactory.decodeByteArray(source, 0, source.size, options)
        }

        return bitmap
    }

    /**
     * Doubles n while either side divided by n is still at least its limit, and returns 1 when the
     * picture already fits. For a 4000x3000 picture with limits of 1920x1080, n goes 1, 2, 4 and
     * stops at 4, since 750 < 1080 and 1000 < 1920.
     */
    private fun computeSampleSize(width: Int, height: Int, maxWidth: Int, maxHeight: Int): Int {
        var n = 1
        if (height > maxHeight || width > maxWidth) {
            while (height / n >= maxHeight || width / n >= maxWidth) {
                n *= 2
            }
        }
        return n
    }
}
