package com.melvarex.views.audios;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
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

/************************************************************************************
 * Header view composed by an animated background, a cover image and the issue
 * title and date
 ************************************************************************************/
public class AudioPlaylistHeaderView extends ViewGroup
{
	// Views
	private AnimatedBackgroundView animatedBackgroundView;
	private ImageView coverImageView;
	private TextView issueTitleTextView;
	private TextView issueDateTextView;

	//-------------------------------------------------
	// Lifecycle
	//-------------------------------------------------

	public AudioPlaylistHeaderView(final Context context)
	{
		super(context);
	}

	public AudioPlaylistHeaderView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AudioPlaylistHeaderView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Children come from the inflated layout. Measuring, layout and binding use them without null
	 * checks, so every one of these ids must be present.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Find views
		animatedBackgroundView = findViewById(R.id.animated_background_view);
		coverImageView = findViewById(R.id.cover_image_view);
		issueTitleTextView = findViewById(R.id.issue_title_text_view);
		issueDateTextView = findViewById(R.id.issue_date_text_view);
	}

	//-------------------------------------------------
	// Adapter binding
	//-------------------------------------------------

	public void bindAdapterToView(final HeaderViewAdapter headerViewAdapter) {
		// Runs later on the UI thread. The internal bind reads the cover's measured width, which
		// stays zero until a measure pass has run.
		post(() -> bindAdapterToViewInternal(headerViewAdapter));
	}

	private void bindAdapterToViewInternal(final HeaderViewAdapter headerViewAdapter) {
		// Once an image is loaded, clip the cover to its bounds outline
		final Runnable onImageLoadedWithSuccessAction = () -> {
			// Both the main request and the thumbnail request share this action, so whichever
			// succeeds sets the outline.
			coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS);
		};

		// The requested size keeps a 1.65 height-to-width ratio, e.g. a 400 px wide cover asks for
		// 400 x 660. The thumbnail uses the same size.
		final int coverHeight = (int)(coverImageView.getMeasuredWidth() * 1.65);

		// The application context ties these requests to the application lifecycle rather than to
		// this view's screen. The timestamp signature makes a new coverTimestamp skip images
		// cached for the same URL. placeHolderUrl loads as a thumbnail until the cover arrives.
		Glide.with(getContext().getApplicationContext())
			.load(headerViewAdapter.coverUrl)
			.listener(new ImageRequestListener(getContext())
				.withImageView(coverImageView)
				.withImageSpareUrl(headerViewAdapter.coverSpareUrl)
				.withImageTimestamp(headerViewAdapter.coverTimestamp)
				.withOnSuccessAction(onImageLoadedWithSuccessAction))
			.apply(new RequestOptions()
				.placeholder(R.drawable.cover_placeholder)
				.override(coverImageView.getMeasuredWidth(), coverHeight)
				.signature( new TimestampGlideSignature(headerViewAdapter.coverTimestamp) ))
			.thumbnail( Glide.with(getContext().getApplicationContext())
				.load(headerViewAdapter.placeHolderUrl)
				.listener(new ImageRequestListener(getContext())
					.withOnSuccessAction(onImageLoadedWithSuccessAction))
				.apply(new RequestOptions()
					.override(coverImageView.getMeasuredWidth(), coverHeight)
					.signature( new TimestampGlideSignature(headerViewAdapter.coverTimestamp) )))
			.transition(GenericTransitionOptions.with(R.anim.fade_in))
			.into(coverImageView);

		// Handle background image
		animatedBackgroundView.displayBackgroundImageWithUrl(headerViewAdapter.coverUrl, headerViewAdapter.coverTimestamp, false);


		// Display the title of the issue
		issueTitleTextView.setText(headerViewAdapter.title);

		// Display the date of the issue
		issueDateTextView.setText(headerViewAdapter.date);

		// Set content description for accessibility
		setContentDescription(headerViewAdapter.accessibilityDescription);
	}

	//-------------------------------------------------
	// Measure & Layout
	//-------------------------------------------------

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int width = MeasureSpec.getSize(widthMeasureSpec);

		// Get height from minimum height
		final int totalHeight = getMinimumHeight();
		// Only the top spacing and the cover's maximum height come from the minimum height. The
		// measured height is built from the child heights below.
		final int topMargin = totalHeight / 10;

		// Handle cover image
		final int coverWidth;
		// Width / 1.618 in portrait, e.g. 1000 gives 618. In landscape it is width x 0.382
		// (1/1.618 squared), e.g. 1000 gives 381.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			// In portrait cover width follows the golden ratio
			coverWidth = (int)(width / GenericConst.GOLDEN_RATIO);
		} else {
			coverWidth = (int)(width * 0.381966011231047);
		}

		// Measure cover image
		coverImageView.measure(MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.AT_MOST));

		// Add relative top margin space
		int relativeYTranslation = topMargin + coverImageView.getMeasuredHeight();

		// The background is measured AT_MOST this value, so it may end up shorter. In landscape, a
		// 600 px cover gives 540.
		final int backgroundHeight;
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			backgroundHeight = coverImageView.getMeasuredHeight();
		} else {
			// In landscape background takes nine tenths of the cover view height
			backgroundHeight = (coverImageView.getMeasuredHeight() * 9) / 10;
		}

		// Measure background image
		animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(backgroundHeight, MeasureSpec.AT_MOST));

		// Measure issue title text view
		issueTitleTextView.measure(MeasureSpec.makeMeasureSpec((9 * width) / 10, MeasureSpec.AT_MOST),
		MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Add relative title's bottom
		relativeYTranslation += (issueTitleTextView.getMeasuredHeight() * 3) / 2;

		// Measure issue date text view
		issueDateTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Add relative date's bottom
		relativeYTranslation += (issueDateTextView.getMeasuredHeight() * 3) / 2;

		// Increment total height with our internal margin
		final int marginInPx = Utils.convertDpToPx(getContext(), 30);
		// Each text adds 1.5 times its height: half a height of gap above it plus the text itself.
		// This matches the tops set in onLayout. A further 30 dp, converted for screen density,
		// closes the bottom.
		relativeYTranslation += marginInPx;

		// Set total height
		final int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(relativeYTranslation, MeasureSpec.EXACTLY);

		// Measure self
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), newHeightMeasureSpec);
	}

	/**
	 * Order matters here. The title is placed from the cover's laid-out bottom and the date from
	 * the title's, so the cover must be laid out before the title, and the title before the date.
	 */
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		final int width = r - l;
		final int height = b - t;

		// Layout background image at origin
		animatedBackgroundView.layout(0,
			0,
			animatedBackgroundView.getMeasuredWidth(),
			animatedBackgroundView.getMeasuredHeight());

		// Layout cover image with top margin

		// Compute left part
		final int coverImageViewLeft = (width - coverImageView.getMeasuredWidth()) / 2;

		// Top margin
		final int coverImageViewTop;
		// The cover top is a share of the laid-out height: 1/20 in landscape and 1/10 in portrait,
		// e.g. 800 px gives 40 or 80.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			coverImageViewTop = height / 20;
		} else {
			coverImageViewTop = height / 10;
		}

		// Right part
		final int coverImageViewRight = coverImageViewLeft + coverImageView.getMeasuredWidth();

		// Bottom part
		final int coverImageViewBottom = coverImageViewTop + coverImageView.getMeasuredHeight();

		// Layout coverImageView
		coverImageView.layout(coverImageViewLeft, coverImageViewTop, coverImageViewRight, coverImageViewBottom);

		// Layout issue title
		// Compute left part
		final int issueTitleViewLeft = (width - issueTitleTextView.getMeasuredWidth()) / 2;
		// Top part
		final int issueTitleViewTop = coverImageView.getBottom() + issueTitleTextView.getMeasuredHeight() / 2;
		// Right part
		final int issueTitleViewRight = issueTitleViewLeft + issueTitleTextView.getMeasuredWidth();
		// Bottom part
		final int issueTitleViewBottom = issueTitleViewTop + issueTitleTextView.getMeasuredHeight();

		// Layout issue title text view
		issueTitleTextView.layout(issueTitleViewLeft, issueTitleViewTop, issueTitleViewRight, issueTitleViewBottom);

		// Layout issue date
		// Compute left part
		final int issueDateViewLeft = (width - issueDateTextView.getMeasuredWidth()) / 2;
		// Top part
		final int issueDateViewTop = issueTitleTextView.getBottom() + issueDateTextView.getMeasuredHeight() /2;
		// Right part
		final int issueDateViewRight = issueDateViewLeft + issueDateTextView.getMeasuredWidth();
		// Bottom part
		final int issueDateViewBottom = issueDateViewTop + issueDateTextView.getMeasuredHeight();

		// Layout issue date text view
		issueDateTextView.layout(issueDateViewLeft, issueDateViewTop, issueDateViewRight, issueDateViewBottom);
	}

	/**
	 * Plain data holder for one bind. coverUrl feeds both the cover and the animated background.
	 * coverTimestamp is the cache signature for the cover and its thumbnail.
	 */
	public static class HeaderViewAdapter {
		public String coverUrl;
		public String coverSpareUrl;
		public long coverTimestamp;
		public String title;
		public String date;
		public String placeHolderUrl;
		public String accessibilityDescription;
	}
}
