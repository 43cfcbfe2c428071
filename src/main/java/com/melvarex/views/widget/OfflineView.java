package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The message shown in place of content that needs the network; its text comes from the layout.
 */
public class OfflineView extends AppCompatTextView {

    public OfflineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }
}
