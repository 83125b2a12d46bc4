/*
 * An AppCompatButton under its own name, adding no behaviour.
 */
package com.jalrevia.lu.widget

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

class TrackButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)
