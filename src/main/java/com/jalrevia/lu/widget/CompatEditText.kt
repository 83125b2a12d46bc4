package com.jalrevia.lu.widget

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet
import android.view.ViewGroup
import com.jalrevia.lu.R

/**
 * An input whose text must match the layout's regex (any text that is not empty when none is
 * given); a mismatch shows errorText on the field and takes the focus.
 */
class CompatEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    private val regex: Regex
    private val errorText: String?

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CompatEditText)
        regex = Regex(a.getString(R.styleable.CompatEditText_regex) ?: ".+")
        errorText = a.getString(R.styleable.CompatEditText_errorText)
        a.recycle()
    }

    fun validate(): Boolean {
        if (regex.matches(text.toString())) return true
        error = errorText ?: hint
        requestFocus()
        return false
    }

    companion object {
        /**
         * Validates the CompatEditTexts under [group] in layout order and stops at the first that
         * fails, so only that one shows its error.
         */
        @JvmStatic
        fun validateTree(group: ViewGroup): Boolean = (0 until group.childCount).all {
            val view = group.getChildAt(it)
            when (view) {
                is CompatEditText -> view.validate()
                is ViewGroup -> validateTree(view)
                else -> true
            }
        }
    }
}
