/*
 * The base dialog fragment for reader panels. A subclass passes its layout to the constructor,
 * onCreate applies a frameless full-screen style, and onCreateView inflates that layout without
 * attaching it to the container.
 */
package com.melvarex.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.cerveaupsycho.R;

/**
 * A full-screen panel over the reader (bookmarks, search results, table of contents, an article's images)
 * showing its layout.
 */
public abstract class ReaderPanelFragment extends AppCompatDialogFragment {

    @LayoutRes
    private final int layoutId;

    protected ReaderPanelFragment(@LayoutRes int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is called in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }
}
