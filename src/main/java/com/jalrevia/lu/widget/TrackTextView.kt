/*
 * An AppCompatTextView under its own name, adding no behaviour.
 */
package com.jalrevia.lu.widget

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

class TrackTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
