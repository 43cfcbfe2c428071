package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvarex.cerveaupsycho.R;

/**
 * The message shown in place of content that needs the network while there is none.
 */
public class OfflineView extends AppCompatTextView {

    public OfflineView(Context context) {
        this(context, null);
    }

    public OfflineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setText(R.string.offline_message);
    }
}
