/*
 * Shows the header of an issue: a cover image, the animated background behind it, the title and
 * date, a row of small icon buttons and a stack of wide action buttons. onFinishInflate looks up
 * every child and gives each clickable one the same click listener. bindAdapterToView then fills
 * the views from a HeaderViewAdapter, loads the cover and sets which children are visible.
 * onMeasure adds up the height of the visible children, and onLayout places them from top to
 * bottom at the same spacing. Clicks are passed by view id to a HeaderViewCallback that is held
 * only weakly, so it must be set after inflation has finished.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AnimatedBackgroundView;

import java.lang.ref.WeakReference;

/**
 * Stacks its children vertically by hand. The vertical gaps added up in onMeasure must match the
 * offsets used in onLayout, or the last children are cut off or leave empty space.
 */
public class IssueDetailsHeaderView extends ViewGroup {

    private AnimatedBackgroundView animatedBackgroundView;
    private ImageView coverImageView;
    private CoverLayerView coverLayerView;

    private TextView issueTitleTextView;
    private TextView issueDateTextView;
    private TextView enrichedTextView;

    private View previewButton;
    private View audioButton;
    private View summaryButton;
    private View shareButton;
    private View moreButton;

    private TextView mainActionTextView;
    private TextView articlesActionTextView;
    private TextView subscribeTextView;
    private TextView signInTextView;

    /**
     * A weak reference, so this view does not keep the callback's owner alive. Once the referent
     * is collected, clicks are ignored.
     */
    private WeakReference<HeaderViewCallback> headerViewCallbackWeakReference;

    public IssueDetailsHeaderView(Context context) {
        super(context);
    }

    public IssueDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueDetailsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each id must exist in the inflated layout, because most results are used straight away.
        // onClickListener is a field initialised during construction, so it is already set when
        // these calls run.
        animatedBackgroundView = findViewById(R.id.animated_background_view);

        coverImageView = findViewById(R.id.cover_image_view);
        coverImageView.setOnClickListener(onClickListener);

        coverLayerView = findViewById(R.id.cover_layer_view);
        coverLayerView.setCoverSize(CoverSize.LARGE);

        issueTitleTextView = findViewById(R.id.issue_title_text_view);
        issueDateTextView = findViewById(R.id.issue_date_text_view);
        enrichedTextView = findViewById(R.id.enriched_text_view);

        previewButton = findViewById(R.id.preview_button);
        previewButton.setOnClickListener(onClickListener);

        audioButton = findViewById(R.id.audio_button);
        audioButton.setOnClickListener(onClickListener);

        summaryButton = findViewById(R.id.summary_button);
        summaryButton.setOnClickListener(onClickListener);

        shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(onClickListener);

        moreButton = findViewById(R.id.more_button);
        moreButton.setOnClickListener(onClickListener);

        mainActionTextView = findViewById(R.id.main_action_button);
        mainActionTextView.setOnClickListener(onClickListener);

        articlesActionTextView = findViewById(R.id.article_action_button);
        articlesActionTextView.setOnClickListener(onClickListener);

        subscribeTextView = findViewById(R.id.subscribe_button);
        subscribeTextView.setOnClickListener(onClickListener);

        signInTextView = findViewById(R.id.sign_in_button);
        signInTextView.setOnClickListener(onClickListener);

        // An empty reference lets the click listener test get() for null instead of the field. It
        // also replaces any callback set before inflation finished, so setHeaderViewCallback has
        // to be called afterwards.
        headerViewCallbackWeakReference = new WeakReference<>(null);
    }

    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    public void setHeaderViewCallback(HeaderViewCallback headerViewCallback) {
        headerViewCallbackWeakReference = new WeakReference<>(headerViewCallback);
    }

    public void setMainActionText(String mainActionString){
        mainActionTextView.setText(mainActionString);
    }

    /**
     * Binding is posted to the view's message queue rather than run now. This gives a pending
     * measure pass the chance to run first, because the binding reads the cover's measured width.
     * If nothing has been measured yet, that width is 0.
     */
    public void bindAdapterToView(HeaderViewAdapter adapter) {
        post(() -> {
            bindAdapterToViewInternal(adapter);
        });
    }

    private void bindAdapterToViewInternal(HeaderViewAdapter adapter) {

        // The cover's outline changes to the view bounds only after an image has loaded, whether
        // the thumbnail or the full cover.
        Runnable setFinalOutline = () -> coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS);

        // calculate cover size
        int coverWidth = coverImageView.getMeasuredWidth();
        // The height is 1.65 times the width, so a 400 px wide cover is decoded at 400 x 660 px.
        int coverHeight = (int) (coverWidth * 1.65);

        // The full cover request uses the same size and timestamp signature as the thumbnail
        // request. A new coverTimestamp therefore changes Glide's cache key for both and forces a
        // fresh load instead of a cached image. The spare URL and the timestamp are passed to the
        // listener. The placeholder URL is loaded as a thumbnail and shown until the full cover
        // arrives, and the drawable placeholder covers the time before either one loads.
        Glide.with(getContext().getApplicationContext())
                .load(adapter.coverUrl)
                .listener(new ImageRequestListener(getContext())
                        .withImageView(coverImageView)
                        .withImageSpareUrl(adapter.coverSpareUrl)
                        .withImageTimestamp(adapter.coverTimestamp)
                        .withOnSuccessAction(setFinalOutline))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(coverWidth, coverHeight)
                        .signature(new TimestampGlideSignature(adapter.coverTimestamp)))
                .thumbnail(Glide.with(getContext().getApplicationContext())
                        .load(adapter.placeHolderUrl)
                        .listener(new ImageRequestListener(getContext())
                                .withOnSuccessAction(setFinalOutline))
                        .apply(new RequestOptions()
                                .override(coverWidth, coverHeight)
                                .signature(new TimestampGlideSignature(adapter.coverTimestamp))))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(coverImageView);

        // With no layer adapter, the layer view keeps whatever data it had before.
        if(adapter.coverLayerViewAdapter != null){
            coverLayerView.fillViewWithData(adapter.coverLayerViewAdapter);
        }

        // The background uses the same URL and timestamp as the cover, so both change together.
        animatedBackgroundView.displayBackgroundImageWithUrl(adapter.coverUrl, adapter.coverTimestamp, false);

        issueTitleTextView.setText(adapter.title);
        issueDateTextView.setText(adapter.date);

        // Both flags produce the formatted pattern holding both strings, one flag produces only
        // its own string, and neither produces an empty string. When the string is empty, the
        // view's visibility is left as it was.
        String enrichedDescriptionText = "";
        if(adapter.enrichmentAvailable && adapter.reflowAvailable) {
            enrichedDescriptionText = getContext().getString(R.string.enrichment_pattern,
                    getContext().getString(R.string.enriched_edition), getContext().getString(R.string.reflow_available));
        } else if (adapter.enrichmentAvailable) {
            enrichedDescriptionText = getContext().getString(R.string.enriched_edition);
        } else if (adapter.reflowAvailable) {
            enrichedDescriptionText = getContext().getString(R.string.reflow_available);
        }
        if (!Utils.isEmptyString(enrichedDescriptionText)) {
            enrichedTextView.setVisibility(VISIBLE);
            enrichedTextView.setText(enrichedDescriptionText);
        }

        // The preview and audio buttons are only ever made visible here, never hidden.
        if(adapter.previewAvailable) {
            previewButton.setVisibility(VISIBLE);
        }

        if(adapter.audioAvailable) {
            audioButton.setVisibility(VISIBLE);
        }

        // These four blocks cover every combination of the two flags, so exactly one of them runs.
        // Contents alone shows the summary button, share alone shows the share button, both
        // together fold into the single more button, and neither hides all three.
        if(adapter.tableOfContentsAvailable && !adapter.shareAvailable) {
            summaryButton.setVisibility(VISIBLE);
            shareButton.setVisibility(GONE);
            moreButton.setVisibility(GONE);
        }

        if(!adapter.tableOfContentsAvailable && adapter.shareAvailable) {
            summaryButton.setVisibility(GONE);
            shareButton.setVisibility(VISIBLE);
            moreButton.setVisibility(GONE);
        }

        if(adapter.tableOfContentsAvailable && adapter.shareAvailable)  {
            summaryButton.setVisibility(GONE);
            shareButton.setVisibility(GONE);
            moreButton.setVisibility(VISIBLE);
        }

        if(!adapter.tableOfContentsAvailable && !adapter.shareAvailable) {
            summaryButton.setVisibility(GONE);
            shareButton.setVisibility(GONE);
            moreButton.setVisibility(GONE);
        }

        // An actionButtonsColor of -1 keeps the background's own colour. Any other value tints the
        // background shape with SRC_IN.
        if(adapter.mainActionAvailable) {
            mainActionTextView.setVisibility(VISIBLE);
            mainActionTextView.setText(adapter.mainAction);
            if(adapter.actionButtonsColor != -1) {
                mainActionTextView.getBackground().setColorFilter(adapter.actionButtonsColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // The articles button needs reflow, a main action, and main action text equal to the
        // R.string.read string. The && order means mainAction is dereferenced only when both flags
        // are true, so it must be non-null in that case.
        if (adapter.reflowAvailable && adapter.mainActionAvailable && adapter.mainAction.equals(getResources().getString(R.string.read))) {
            articlesActionTextView.setVisibility(VISIBLE);
            changeButtonColorIfNeeded(adapter, articlesActionTextView);
        } else {
            articlesActionTextView.setVisibility(GONE);
        }

        if(adapter.subscriptionAvailable) {
            subscribeTextView.setVisibility(VISIBLE);
            changeButtonColorIfNeeded(adapter, subscribeTextView);
        } else {
            subscribeTextView.setVisibility(GONE);
        }

        if (adapter.signInAvailable) {
            signInTextView.setVisibility(VISIBLE);
            changeButtonColorIfNeeded(adapter, signInTextView);
        } else {
            signInTextView.setVisibility(GONE);
        }

        // Sets one accessibility description for the whole header.
        setContentDescription(adapter.accessibilityDescription);
    }

    /**
     * Applies actionButtonsColor to the outlined buttons. -1 means leave them unchanged. Note that
     * an adapter whose color was never assigned holds 0, not -1, so the colour change still
     * happens.
     */
    private void changeButtonColorIfNeeded(HeaderViewAdapter adapter, TextView buttonTextView) {
        if (adapter.actionButtonsColor == -1) {
            return;
        }
        buttonTextView.setTextColor(adapter.actionButtonsColor);
        // The background must be a RippleDrawable containing a GradientDrawable layer with id
        // R.id.shape, or these casts throw. mutate() gives this button its own drawable state, so
        // the new stroke does not change other views that share the same background.
        RippleDrawable rippleDrawable = (RippleDrawable) buttonTextView.getBackground().mutate();
        GradientDrawable gradientDrawable = (GradientDrawable) rippleDrawable.findDrawableByLayerId(R.id.shape);
        gradientDrawable.setStroke(Utils.convertDpToPx(getContext(), 1), adapter.actionButtonsColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // currentTop builds up the header's total height in the same order that onLayout places
        // the children.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // The minimum height sets both the cover's top margin (1200 px gives 120 px, 60 px in
        // landscape) and the cap on the cover height. A minimum height of 0 caps the cover at 0 px.
        int issueViewHeight = getMinimumHeight();

        // For example, a minimum height of 1200 px gives a 120 px margin in portrait and 60 px in
        // landscape.
        int coverTopMargin = getCoverTopMargin();

        // In landscape a 1000 px wide header gets a 381 px cover. In portrait the width is divided
        // by GenericConst.GOLDEN_RATIO.
        int coverWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? (int) (widthSize * 0.381966011231047)
                : (int) (widthSize / GenericConst.GOLDEN_RATIO);

        // The width is fixed, and the height is whatever the image view asks for, up to the
        // minimum height.
        coverImageView.measure(MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(issueViewHeight, MeasureSpec.AT_MOST));

        int currentTop = coverTopMargin + coverImageView.getMeasuredHeight();

        // The layer is sized exactly to the cover, because onLayout places it over the same
        // rectangle.
        if (coverLayerView.getVisibility() == VISIBLE) {
            coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        // In landscape the background is 90% of the cover height, so a 600 px cover gives 540 px.
        // The background is a maximum, not a fixed size.
        int backgroundHeight = coverImageView.getMeasuredHeight();
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            backgroundHeight = (backgroundHeight * 9) / 10;
        }

        animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(backgroundHeight, MeasureSpec.AT_MOST));

        // The title may use up to 90% of the width and as much height as it needs.
        issueTitleTextView.measure(MeasureSpec.makeMeasureSpec((widthSize * 9) / 10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // This adds half the title's height as a gap plus the title itself, matching onLayout's
        // top offset. A 60 px title adds 90 px.
        currentTop += 3 * issueTitleTextView.getMeasuredHeight() / 2;

        issueDateTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The date adds the same half-height gap as the title.
        currentTop += 3 * issueDateTextView.getMeasuredHeight() / 2;

        if (enrichedTextView.getVisibility() == VISIBLE) {
            enrichedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The enriched text sits one of its own heights below the date, so it adds twice its
            // height.
            currentTop += 2 * enrichedTextView.getMeasuredHeight();
        }
        if (previewButton.getVisibility() == VISIBLE) {
            previewButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        if (audioButton.getVisibility() == VISIBLE) {
            audioButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        if (summaryButton.getVisibility() == VISIBLE) {
            summaryButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        if (shareButton.getVisibility() == VISIBLE) {
            shareButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        if (moreButton.getVisibility() == VISIBLE) {
            moreButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // The icon row takes the height of its tallest button plus 20 dp, which matches the 20 dp
        // gap onLayout puts above the row.
        currentTop += Math.max(Math.max(previewButton.getMeasuredHeight(), audioButton.getMeasuredHeight()), Math.max(moreButton.getMeasuredHeight(),
                Math.max(summaryButton.getMeasuredHeight(), shareButton.getMeasuredHeight()))) + Utils.convertDpToPx(getContext(), 20);

        // The wide buttons start at the cover's width. The tablet values below must match the
        // margins used in onLayout.
        int buttonWidth = coverImageView.getMeasuredWidth();
        int buttonHeight = Utils.convertDpToPx(getContext(), 40);

        int buttonVerticalMargin = Utils.convertDpToPx(getContext(), 15);

        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            buttonHeight = Utils.convertDpToPx(getContext(), 43);
            buttonVerticalMargin = Utils.convertDpToPx(getContext(), 25);
        }

        // Sign-in is measured first at its natural size, and the wider of that and the cover width
        // becomes buttonWidth. Every wide button measured after it uses that width, so a 420 px
        // sign-in next to a 380 px cover makes all of them 420 px. Only the order of measurement
        // matters here; the height adds up the same whatever the order.
        if (signInTextView.getVisibility() == View.VISIBLE) {
            signInTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            buttonWidth = Math.max(buttonWidth, signInTextView.getMeasuredWidth());

            signInTextView.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
            currentTop += signInTextView.getMeasuredHeight() + buttonVerticalMargin;
        }

        if (mainActionTextView.getVisibility() == VISIBLE) {
            mainActionTextView.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));

            // The extra 5 dp matches the additional gap that onLayout puts above the main action
            // button.
            currentTop += mainActionTextView.getMeasuredHeight() + buttonVerticalMargin + Utils.convertDpToPx(getContext(), 5);
        }

        if (articlesActionTextView.getVisibility() == VISIBLE) {
            articlesActionTextView.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));

            currentTop += articlesActionTextView.getMeasuredHeight() + buttonVerticalMargin;
        }

        if (subscribeTextView.getVisibility() == VISIBLE) {
            subscribeTextView.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
            currentTop += subscribeTextView.getMeasuredHeight() + buttonVerticalMargin;
        }

        // 30 dp of space below the last button.
        currentTop += Utils.convertDpToPx(getContext(), 30);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(currentTop, MeasureSpec.EXACTLY));
    }

    /**
     * The cover's top margin: a tenth of the minimum height in portrait, a twentieth in landscape.
     */
    private int getCoverTopMargin() {
        return getMinimumHeight() / (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 20 : 10);
    }

    /**
     * Children are centred horizontally, the cover at its top margin.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The children are positioned relative to this view, so only the width is needed for
        // centring.
        int width = r - l;

        // The background is pinned to the top-left corner at its measured size, behind the cover.
        animatedBackgroundView.layout(0, 0, animatedBackgroundView.getMeasuredWidth(), animatedBackgroundView.getMeasuredHeight());

        int coverLeft = (width - coverImageView.getMeasuredWidth()) / 2;
        int coverTop = getCoverTopMargin();
        int coverRight = (width - coverImageView.getMeasuredWidth()) / 2 + coverImageView.getMeasuredWidth();
        int coverBottom = coverTop + coverImageView.getMeasuredHeight();

        coverImageView.layout(coverLeft, coverTop, coverRight, coverBottom);

        // The layer covers exactly the same rectangle as the cover image.
        if (coverLayerView.getVisibility() == VISIBLE) {
            coverLayerView.layout(coverLeft, coverTop, coverRight, coverBottom);
        }

        int issueTitleLeft = (width - issueTitleTextView.getMeasuredWidth()) / 2;
        // The title starts half its own height below the cover, and the date below uses the same
        // offset.
        int issueTitleTop = coverImageView.getBottom() + issueTitleTextView.getMeasuredHeight() / 2;
        int issueTitleRight = (width - issueTitleTextView.getMeasuredWidth()) / 2 + issueTitleTextView.getMeasuredWidth();
        int issueTitleBottom = issueTitleTop + issueTitleTextView.getMeasuredHeight();

        issueTitleTextView.layout(issueTitleLeft, issueTitleTop, issueTitleRight, issueTitleBottom);

        int issueDateLeft = (width - issueDateTextView.getMeasuredWidth()) / 2;
        int issueDateTop = issueTitleTextView.getBottom() + issueDateTextView.getMeasuredHeight() / 2;
        int issueDateRight = (width - issueDateTextView.getMeasuredWidth()) / 2 + issueDateTextView.getMeasuredWidth();
        int issueDateBottom = issueDateTop + issueDateTextView.getMeasuredHeight();

        issueDateTextView.layout(issueDateLeft, issueDateTop, issueDateRight, issueDateBottom);

        if (enrichedTextView.getVisibility() == VISIBLE) {
            int enrichedTextLeft = (width - enrichedTextView.getMeasuredWidth()) / 2;
            // The enriched text starts one of its own heights below the date, matching the 2x
            // added in onMeasure.
            int enrichedTextTop = enrichedTextView.getMeasuredHeight() + issueDateTextView.getBottom();
            int enrichedTextRight = (width - enrichedTextView.getMeasuredWidth()) / 2 + enrichedTextView.getMeasuredWidth();
            int enrichedTextBottomValue = enrichedTextTop + enrichedTextView.getMeasuredHeight();

            enrichedTextView.layout(enrichedTextLeft, enrichedTextTop, enrichedTextRight, enrichedTextBottomValue);
        }

        // When the enriched text is shown, its bottom is below the date's bottom, so the icon row
        // starts under it.
        int buttonsTop = Math.max(issueDateTextView.getBottom(), enrichedTextView.getBottom());
        int buttonsXSpace = Utils.convertDpToPx(getContext(), 50);
        int buttonsYSpace = Utils.convertDpToPx(getContext(), 20);

        // The row order is preview, audio, share, summary, more. The binding shows at most one of
        // share, summary and more.
        View[] buttons = new View[] {previewButton, audioButton, shareButton, summaryButton, moreButton};

        int buttonsRowWidth = 0;
        int visibleButtonCount = 0;

        // Each visible button adds its width plus a 50 dp gap, and then one trailing gap is
        // removed. With a 100 px gap and three 60 px buttons, the total is 3 x 160 - 100 = 380 px,
        // which is then centred. With no visible buttons the width stays 0 and buttonsBottom stays
        // at buttonsTop.
        for (View button : buttons) {
            if (button.getVisibility() == VISIBLE) {
                buttonsRowWidth += button.getMeasuredWidth() + buttonsXSpace;
                visibleButtonCount++;
            }
        }
        if (visibleButtonCount > 0) {
            buttonsRowWidth = buttonsRowWidth - buttonsXSpace;
        }

        int buttonsX = (width - buttonsRowWidth) / 2;
        int buttonsBottom = buttonsTop;

        for (View button : buttons) {
            if (button.getVisibility() == VISIBLE) {

                // Every button in the row shares one top, 20 dp below buttonsTop. Buttons of
                // different heights keep their tops aligned, and buttonsBottom ends as the bottom
                // of the last visible one.
                int buttonsY = buttonsTop + buttonsYSpace;
                buttonsBottom = buttonsY + button.getMeasuredHeight();

                button.layout(buttonsX, buttonsY, buttonsX + button.getMeasuredWidth(), buttonsBottom);
                buttonsX = buttonsX + button.getMeasuredWidth() + buttonsXSpace;
            }
        }

        int currentTop = buttonsBottom;

        // These margin values must match those in onMeasure, or the measured height will not fit
        // the placed buttons.
        int buttonVerticalMargin = Utils.convertDpToPx(getContext(), 15);

        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            buttonVerticalMargin = Utils.convertDpToPx(getContext(), 25);
        }

        // The main action gets an extra 5 dp above its usual margin. Each visible wide button
        // moves currentTop to its own bottom, so hidden buttons leave no gap.
        if (mainActionTextView.getVisibility() == VISIBLE) {
            int mainActionLeft = (width - mainActionTextView.getMeasuredWidth()) / 2;
            int mainActionTop = currentTop + buttonVerticalMargin + Utils.convertDpToPx(getContext(), 5);
            int mainActionRight = (width - mainActionTextView.getMeasuredWidth()) / 2 + mainActionTextView.getMeasuredWidth();
            int mainActionBottom = mainActionTop + mainActionTextView.getMeasuredHeight();

            mainActionTextView.layout(mainActionLeft, mainActionTop, mainActionRight, mainActionBottom);

            currentTop = mainActionTextView.getBottom();
        }

        if (articlesActionTextView.getVisibility() == VISIBLE) {
            int articlesActionLeft = (width - articlesActionTextView.getMeasuredWidth()) / 2;
            int articlesActionTop = currentTop + buttonVerticalMargin;
            int articlesActionRight = (width - articlesActionTextView.getMeasuredWidth()) / 2 + articlesActionTextView.getMeasuredWidth();
            int articlesActionBottom = articlesActionTop + articlesActionTextView.getMeasuredHeight();

            articlesActionTextView.layout(articlesActionLeft, articlesActionTop, articlesActionRight, articlesActionBottom);

            currentTop = articlesActionTextView.getBottom();
        }

        if (subscribeTextView.getVisibility() == VISIBLE) {
            int subscribeLeft = (width - subscribeTextView.getMeasuredWidth()) / 2;
            int subscribeTop = currentTop + buttonVerticalMargin;
            int subscribeRight = (width - subscribeTextView.getMeasuredWidth()) / 2 + subscribeTextView.getMeasuredWidth();
            int subscribeBottom = subscribeTop + subscribeTextView.getMeasuredHeight();

            subscribeTextView.layout(subscribeLeft, subscribeTop, subscribeRight, subscribeBottom);

            currentTop = subscribeTextView.getBottom();
        }

        // Sign-in is placed last, below subscribe, even though onMeasure measures it first.
        // Nothing comes after it, so currentTop is not advanced.
        if (signInTextView.getVisibility() == VISIBLE) {
            int signInLeft = (width - signInTextView.getMeasuredWidth()) / 2;
            int signInTop = currentTop + buttonVerticalMargin;
            int signInRight = (width - signInTextView.getMeasuredWidth()) / 2 + signInTextView.getMeasuredWidth();
            int signInBottom = signInTop + signInTextView.getMeasuredHeight();

            signInTextView.layout(signInLeft, signInTop, signInRight, signInBottom);
        }
    }

    /**
     * One listener is shared by every clickable child and dispatches on the view id. When no
     * callback is set, or it has been collected, the click does nothing.
     */
    private final OnClickListener onClickListener = view -> {
        if (headerViewCallbackWeakReference.get() == null) {
            return;
        }
        if (view.getId() == R.id.cover_image_view) {
            headerViewCallbackWeakReference.get().onCoverPressed();
        } else if (view.getId() == R.id.preview_button) {
            headerViewCallbackWeakReference.get().onPreviewButtonPressed();
        } else if (view.getId() == R.id.audio_button) {
            headerViewCallbackWeakReference.get().onAudioButtonPressed();
        } else if (view.getId() == R.id.summary_button) {
            headerViewCallbackWeakReference.get().onTableOfContentsButtonPressed();
        } else if (view.getId() == R.id.share_button) {
            headerViewCallbackWeakReference.get().onShareButtonPressed();
        } else if (view.getId() == R.id.more_button) {
            headerViewCallbackWeakReference.get().onMoreButtonPressed();
        } else if (view.getId() == R.id.main_action_button) {
            headerViewCallbackWeakReference.get().onMainActionButtonPressed();
        } else if (view.getId() == R.id.article_action_button) {
            headerViewCallbackWeakReference.get().onArticleActionButtonPressed();
        } else if (view.getId() == R.id.subscribe_button) {
            headerViewCallbackWeakReference.get().onSubscribeButtonPressed();
        } else if (view.getId() == R.id.sign_in_button) {
            headerViewCallbackWeakReference.get().onSignInButtonPressed();
        }
    };

    /**
     * A plain data holder read once per bind by bindAdapterToViewInternal. It has no defaults
     * beyond Java's, so every flag starts false and actionButtonsColor starts at 0. coverTimestamp
     * serves as the Glide cache signature for both cover requests and for the background.
     */
    public static class HeaderViewAdapter {
        public String coverUrl;
        public String coverSpareUrl;
        public long coverTimestamp;
        public String placeHolderUrl;
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
        public String title;
        public String date;

        public boolean previewAvailable;
        public boolean audioAvailable;
        public boolean tableOfContentsAvailable;
        public boolean shareAvailable;
        public boolean mainActionAvailable;
        public boolean subscriptionAvailable;
        public boolean signInAvailable;
        public boolean enrichmentAvailable;
        public boolean reflowAvailable;

        /**
         * -1 leaves the wide buttons' colours unchanged. Any other value tints the main action's
         * background and sets the outline and text colour of the articles, subscribe and sign-in
         * buttons.
         */
        public int actionButtonsColor;

        public String mainAction;

        public String accessibilityDescription;
    }

    /**
     * Receives clicks from the header. Each method matches one clickable child and is called from
     * the view's click listener.
     */
    public interface HeaderViewCallback {
        void onCoverPressed();

        void onPreviewButtonPressed();

        void onAudioButtonPressed();

        void onTableOfContentsButtonPressed();

        void onShareButtonPressed();

        void onMoreButtonPressed();

        void onMainActionButtonPressed();

        void onArticleActionButtonPressed();

        void onSubscribeButtonPressed();

        void onSignInButtonPressed();
    }
}
