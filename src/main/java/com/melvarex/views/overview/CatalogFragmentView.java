/*
 * Hosts the catalog screen. Preview views go into a vertical content container, alongside a
 * progress bar and a "catalog empty" message. Child views come from the inflated XML in
 * onFinishInflate. Adding, removing and clearing children are posted, so they run in call order on
 * the UI thread after pending work. During layout the progress bar is centred, and when centring
 * is on, the last child is pushed down to a golden-ratio point of the content height.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class CatalogFragmentView extends CoordinatorLayout {
    private View parentContentView;
    private LinearLayoutCompat contentView;
    private ProgressBar progressBar;
    private TextView noIssueDisplayedTextView;
    private WeakReference<CatalogFragmentViewCallback> catalogFragmentViewCallback;
    private boolean isContentCentered;

    public CatalogFragmentView(Context context) {
        super(context);
    }

    public CatalogFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CatalogFragmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        parentContentView = findViewById(R.id.parent_content_view);
        contentView = findViewById(R.id.content_view);
        progressBar = findViewById(R.id.progress_bar);
        noIssueDisplayedTextView = findViewById(R.id.tv_no_issue);
        noIssueDisplayedTextView.setText(R.string.catalog_empty);
        catalogFragmentViewCallback = new WeakReference<>(null);
    }

    public void setCatalogFragmentViewCallback(CatalogFragmentViewCallback catalogFragmentViewCallback) {
        this.catalogFragmentViewCallback = new WeakReference<>(catalogFragmentViewCallback);
    }

    public void addChildView(View child) {
        post(() -> contentView.addView(child));
    }

    /**
     * Uses heights from the last layout pass, so a preview added by a posted call that has not yet
     * been laid out counts as zero height.
     */
    public void updateNoIssueTextView() {
        int height = 0;
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View child = contentView.getChildAt(i);
            // Only category and rubric previews count; spaces from addSpaceBetweenViews and any
            // other children are ignored.
            if (child instanceof CategoryPreviewView || child instanceof RubricPreviewView) {
                height += child.getHeight();
            }
        }

        if(height == 0){
            noIssueDisplayedTextView.setVisibility(View.VISIBLE);
        } else {
            noIssueDisplayedTextView.setVisibility(View.GONE);
        }
    }

    public void clearNoIssueTextView () {
        noIssueDisplayedTextView.setVisibility(View.GONE);
    }

    public void removeChildViewWithTag(String viewTag) {
        post(() -> {
            // Searches the whole hierarchy under this view, then removes the match from the
            // content container.
            View view = findViewWithTag(viewTag);
            contentView.removeView(view);
        });
    }

    public interface CatalogFragmentViewCallback {
    }

    public void addSpaceBetweenViews() {
        Space space = new Space(getContext());
        space.setLayoutParams(new ViewGroup.LayoutParams(Utils.convertDpToPx(getContext(), 10), Utils.convertDpToPx(getContext(), 10)));
        addChildView(space);
    }

    public void centerContent() {
        isContentCentered = true;
    }

    public void clearView() {
        // Removal is posted, but the centring flag resets at once.
        post(() -> contentView.removeAllViews());
        isContentCentered = false;
    }

    private final Toolbar.OnMenuItemClickListener onMenuItemClickListener = item -> {
        CatalogFragmentViewCallback catalogFragmentViewCallback = CatalogFragmentView.this.catalogFragmentViewCallback.get();
        return false;
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stretches a short content container to the parent's height, so the centring margin in
        // onLayout is a fraction of the visible area.
        if (contentView.getMeasuredHeight() < parentContentView.getMeasuredHeight()) {
                contentView.measure(MeasureSpec.makeMeasureSpec(contentView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentContentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int left = (r - l - progressBar.getMeasuredWidth()) / 2;
        // Centres the bar in the height left after subtracting the action bar; with 1000 px, a 100
        // px bar and a 200 px action bar, top is 350.
        int top = (b - t - progressBar.getMeasuredHeight() - Utils.getActionBarHeight(getContext())) / 2;
        int right = left + progressBar.getMeasuredWidth();
        int bottom = top + progressBar.getMeasuredHeight();

        progressBar.layout(left, top, right, bottom);
        if (isContentCentered) {
            View lastChildView = contentView.getChildAt(contentView.getChildCount() - 1);
            // 1 / (golden ratio)^2
            int marginTop = (int) (contentView.getMeasuredHeight() * 0.381966011231047) - (lastChildView.getMeasuredHeight() / 2);
            LinearLayoutCompat.LayoutParams layoutParams = (LinearLayoutCompat.LayoutParams) lastChildView.getLayoutParams();
            layoutParams.setMargins(0, marginTop, 0, 0);
            // Setting new layout params requests another layout pass.
            lastChildView.setLayoutParams(layoutParams);
        }
    }
}
