/*
 * Soft-keyboard helpers that do nothing for a null Activity and ignore any RuntimeException from
 * the input method service.
 */
package com.jalrevia.lu.util

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.util.Timer
import java.util.TimerTask

fun Activity?.showKeyboard(edMoney: EditText) {
    if(this==null)return
    try {
        val im = getSystemService(Context.INPUT_METHOD_SERVICE)as InputMethodManager
        // showSoftInput runs once on the Timer thread 300 ms later, and the task then cancels the
        // timer so its background thread ends.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                im.showSoftInput(edMoney, 0)
                timer.cancel()
            }
        }, 300);
    } catch (e: RuntimeException) {
        //do nothing
    }
}

fun Activity?.hideKeyboard() {
    if(this==null)return
    try {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE)as InputMethodManager
        if (currentFocus != null) manager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
    } catch (e: RuntimeException) {
        //do nothing
    }
}
