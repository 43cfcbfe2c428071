/*
 * Fills one card from a plain data holder: the title and description go into two text views, the
 * accessibility text becomes the card's content description, and a non-empty icon URL is loaded
 * into the image view by Glide, with a placeholder shown meanwhile. The child views are looked up
 * once, when inflation finishes, so fillViewWithData may only be called on a card inflated from a
 * layout that holds those ids.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.Utils;

/**
 * One card of the associated applications module: icon, name and description.
 */
public class AssociatedApplicationsItemView extends LinearLayout {

    public static class AssociatedApplicationsItemViewAdapter {
        public String title;
        public String description;
        public String iconURL;
        public String accessibilityDescription;
    }

    private ImageView iconImageView;
    private TextView titleTextView;
    private TextView descriptionTextView;

    public AssociatedApplicationsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconImageView = findViewById(R.id.icon_image_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
    }

    public void fillViewWithData(AssociatedApplicationsItemViewAdapter adapter) {
        titleTextView.setText(adapter.title);
        descriptionTextView.setText(adapter.description);
        setContentDescription(adapter.accessibilityDescription);
        // An empty or null URL starts no load, so a reused card keeps whatever icon it showed
        // before.
        if (!Utils.isEmptyString(adapter.iconURL)) {
            Glide.with(getContext().getApplicationContext())
                    .load(adapter.iconURL)
                    .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder))
                    .into(iconImageView);
        }
    }
}
