/*
 * Lays out three TextViews in a row: back, a weighted title that takes the space left over, and
 * right. Texts come from attributes at inflation. Clicks do nothing until the host sets listeners.
 */
package com.jalrevia.lu.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevia.lu.R;

/**
 * Title bar of the screens: a back button, the title and an optional right-hand menu, whose texts
 * come from the layout's titleText and rightText. Java, so that callers can pass lambdas.
 */
public class MyTitleBar extends LinearLayout {
    private final TextView back;
    private final TextView title;
    private final TextView right;

    public MyTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        // The back label is fixed and, unlike the others, does not come from the layout.
        back = addText("‹ 返回", 0);
        title = addText(null, 1);
        right = addText(null, 0);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyTitleBar);
        // getString gives null for an absent attribute, which leaves the view empty. An empty
        // right view still keeps its 24+24 px of padding as a tap target.
        title.setText(a.getString(R.styleable.MyTitleBar_titleText));
        right.setText(a.getString(R.styleable.MyTitleBar_rightText));
        // The TypedArray must be recycled after the reads, and not before them.
        a.recycle();
    }

    private TextView addText(CharSequence text, float weight) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);
        // setTextSize takes sp here, but setPadding below takes raw pixels, so the padding does
        // not scale with density.
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 0, 24, 0);
        // A width of 0 with a positive weight lets the weight decide the width. Weight 0 wraps the
        // text. Height always fills the bar.
        addView(view, new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, weight));
        return view;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /**
     * There is no default back action, so the host must set one for the button to do anything.
     */
    public void setBackMenuClickListener(OnClickListener listener) {
        back.setOnClickListener(listener);
    }

    public void setRightMenuClickListener(OnClickListener listener) {
        right.setOnClickListener(listener);
    }
}
