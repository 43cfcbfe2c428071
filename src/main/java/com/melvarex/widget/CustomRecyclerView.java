package com.melvarex.widget;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that tells the width of its whole content and how far it is scrolled.
 */
public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public float getContentWidth() {
        return computeHorizontalScrollRange();
    }

    public float getHorizontalOffset() {
        return computeHorizontalScrollOffset();
    }
}
