package com.jalrevia.lu.widget

import android.content.Context
import android.os.CountDownTimer
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

/**
 * A button that, once an SMS code is sent, stays disabled and shows the seconds left, then shows
 * the given label and is enabled again.
 */
class CountDownButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    private var timer: CountDownTimer? = null

    fun startCountDown(label: String, seconds: Int) {
        cancelCountDown()
        isEnabled = false
        timer = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                text = "${(millisUntilFinished + 999) / 1000}s"
            }

            override fun onFinish() {
                text = label
                isEnabled = true
            }
        }.start()
    }

    fun cancelCountDown() {
        timer?.cancel()
        timer = null
    }
}
