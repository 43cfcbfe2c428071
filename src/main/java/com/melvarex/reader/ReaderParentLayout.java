/*
 * Finds the overlay views once after inflation and routes the menu, previous-page and reflow
 * buttons to a ReaderParentLayoutCallback, which must be set before any tap. twinViewEnabled gates
 * the twin view: setTwinViewShown passes shown only when the twin view is enabled, and disabling
 * it hides it at once. The reflow button fades in and out over 300 ms. The search bar is exposed
 * so its owner can wire it.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.melvarex.cerveaupsycho.R;

/**
 * Root of the reader screen: the document, and over it the menu, previous-page and reflow
 * buttons, the twin view and the search bar.
 */
public class ReaderParentLayout extends FrameLayout {

    private TwinView twinView;
    private View previousPageButton;
    private View reflowButton;
    private ReaderSearchView readerSearchView;
    private boolean twinViewEnabled;
    private ReaderParentLayoutCallback readerParentLayoutCallback;

    public interface ReaderParentLayoutCallback {
        void onPreviousPageButtonClicked();

        void onOpenMenuButtonClicked();

        void onOpenReflowButtonClicked();
    }

    public ReaderParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        twinView = findViewById(R.id.twin_view);
        previousPageButton = findViewById(R.id.previous_page_button);
        reflowButton = findViewById(R.id.reflow_button);
        readerSearchView = findViewById(R.id.reader_search_view);
        findViewById(R.id.menu_button).setOnClickListener(view -> readerParentLayoutCallback.onOpenMenuButtonClicked());
        previousPageButton.setOnClickListener(view -> readerParentLayoutCallback.onPreviousPageButtonClicked());
        reflowButton.setOnClickListener(view -> readerParentLayoutCallback.onOpenReflowButtonClicked());
    }

    public void setReaderParentLayoutCallback(ReaderParentLayoutCallback readerParentLayoutCallback) {
        this.readerParentLayoutCallback = readerParentLayoutCallback;
    }

    public void setTwinViewEnabled(boolean twinViewEnabled) {
        this.twinViewEnabled = twinViewEnabled;
        // Enabling does not show the view; that waits for setTwinViewShown.
        if (!twinViewEnabled) {
            twinView.setVisibility(GONE);
        }
    }

    public boolean isTwinViewEnabled() {
        return twinViewEnabled;
    }

    public void setTwinViewShown(boolean shown) {
        // For example, shown true while the twin view is disabled passes false.
        twinView.setTwinIsShown(shown && twinViewEnabled);
    }

    public void setTwinViewBitmap(Bitmap bitmap) {
        twinView.setThumbBitmap(bitmap);
    }

    public void drawVisibleRectangleOnJoystickView(RectF visibleRectangle) {
        twinView.drawVisibleRectangleOnJoystick(visibleRectangle);
    }

    public void setPreviousPageImageViewShown(boolean shown) {
        previousPageButton.setVisibility(shown ? VISIBLE : GONE);
    }

    public void setReflowButtonShownAnimated(boolean shown) {
        // Returns early when the button is already in the wanted state, so a repeated call doesn't
        // restart the fade.
        if (shown == (reflowButton.getVisibility() == VISIBLE)) {
            return;
        }
        // Cancelling first stops a fade-out whose end action would otherwise set GONE after this
        // call has shown the button.
        reflowButton.animate().cancel();
        if (shown) {
            // Starts transparent but VISIBLE so that the fade has something to animate.
            reflowButton.setAlpha(0f);
            reflowButton.setVisibility(VISIBLE);
            reflowButton.animate().alpha(1f).setDuration(300);
        } else {
            // GONE is set only when the fade ends, so the button stays visible and tappable while
            // it fades.
            reflowButton.animate().alpha(0f).setDuration(300).withEndAction(() -> reflowButton.setVisibility(GONE));
        }
    }

    public ReaderSearchView getReaderSearchView() {
        return readerSearchView;
    }

    public void openReaderSearchViewAnimated(boolean animated) {
        readerSearchView.setShown(true, animated);
    }
}
