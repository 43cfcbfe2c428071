/*
 * Finds its four child views when inflation finishes and offers setters that fill them. Glide
 * loads the logo and the label icon from URLs, tied to this view's lifecycle, and the publisher
 * text is set directly. The setters may only run after inflation, since the fields are null before
 * it.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvarex.cerveaupsycho.R;

/**
 * The credits page: the publisher's logo and text, and the developer's signature.
 */
public class AboutView extends LinearLayout {

    private ImageView logoImageView;
    private TextView editorTextView;
    private TextView developedByTextView;
    private ImageView labelIconImageView;

    public AboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        logoImageView = findViewById(R.id.about_logo_image_view);
        editorTextView = findViewById(R.id.about_editor_text_view);
        developedByTextView = findViewById(R.id.about_developed_by_text_view);
        labelIconImageView = findViewById(R.id.about_label_icon_image_view);
    }

    public void setLogoUrl(String logoUrl) {
        Glide.with(this).load(logoUrl).into(logoImageView);
    }

    public void setEditorText(String editorText) {
        editorTextView.setText(editorText);
    }

    public void setLabelIconUrl(String labelIconUrl) {
        Glide.with(this).load(labelIconUrl).into(labelIconImageView);
    }

    /**
     * Both the signature text and the label icon become GONE, so they also give up their space in
     * the layout.
     */
    public void hideDevelopedByTextView() {
        developedByTextView.setVisibility(View.GONE);
        labelIconImageView.setVisibility(View.GONE);
    }
}
