/*
 * A row that places its own index, title, duration and separator by hand in onMeasure and
 * onLayout. It does not rely on LinearLayout's stacking. onFinishInflate must run first, because
 * it looks up the children by id and every later method that touches them would otherwise hit null
 * fields. setArticleData fills the texts, and setSelected swaps the background tint. The selection
 * flag is kept in a field of its own.
 */
package com.melvarex.views.audios;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.Utils;

/**
 * Row showing an audio article's index, title and duration, with a separator at the bottom
 */
public class AudioArticleRowView extends LinearLayout {
	/**
	 * Set only in onFinishInflate; setArticleData, onMeasure and onLayout all dereference these,
	 * so the row must be inflated from a layout holding these ids.
	 */
	private TextView articleIndex;
	private TextView articleTitle;
	private TextView articleDuration;
	private View articleSeparator;

	/**
	 * Read back by the overridden isSelected; setSelected never calls super, so only this field
	 * records the state.
	 */
	private boolean isSelected;

	//-------------------------------------------------
	// Callback
	//-------------------------------------------------

	public interface AudioArticleViewCallback {
		/**
		 * Called when an audio article is clicked
		 * @param indexOfAudioArticle The position of the clicked article
		 */
		void onAudioArticleClicked(final int indexOfAudioArticle);
	}

	//-------------------------------------------------
	// Lifecycle
	//-------------------------------------------------

	public AudioArticleRowView(final Context context) {
		super(context);
	}

	public AudioArticleRowView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioArticleRowView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Finding views
		articleIndex = findViewById(R.id.articleIndex);
		articleTitle = findViewById(R.id.articleTitle);
		articleDuration = findViewById(R.id.articleDuration);
		articleSeparator = findViewById(R.id.articleSeparator);

		// Black at alpha 40 of 255, about 16% opacity, so the line stays faint over the row
		// background.
		articleSeparator.setBackgroundColor(Color.argb(40, 0, 0, 0));
	}

	//-------------------------------------------------
	// Set audio article data
	//-------------------------------------------------

	public void setArticleData(final int indexOfArticle, final String articleTitle, final String articleDuration) {
		// The number is shown exactly as passed, so the caller decides whether rows count from
		// zero or one.
		this.articleIndex.setText(String.valueOf(indexOfArticle));
		this.articleTitle.setText(articleTitle);
		this.articleDuration.setText(articleDuration);
	}

	//-------------------------------------------------
	// Selection
	//-------------------------------------------------

	@Override
	public void setSelected(final boolean selected) {
		isSelected = selected;

		if (selected) {
			// The selected tint is the primary color passed through Utils.adjustAlpha with 0.2f;
			// deselecting sets transparent, which also replaces any background set elsewhere.
			setBackgroundColor(Utils.adjustAlpha(ContextCompat.getColor(getContext(), R.color.colorPrimary), 0.2f));
		}else {
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public boolean isSelected() {
		return isSelected;
	}

	//-------------------------------------------------
	// On measure and layout
	//-------------------------------------------------

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// Only the sizes are read, not the modes, so each text view is measured at its natural
		// width and exactly the row height the parent offers.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		// Measure article index text view
		articleIndex.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		// Measure article title text view
		articleTitle.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		// Measure article duration text view
		articleDuration.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		// Measure separator
		final int separatorHeightInPixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			1, getResources().getDisplayMetrics());

		// The separator height is 1 dp converted to pixels and truncated, e.g. density 2.0 gives 2
		// px and density 0.75 gives 0.
		articleSeparator.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(separatorHeightInPixel, MeasureSpec.EXACTLY));

		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom)
	{
		int currentX;

		// Used only to pin the separator to the bottom edge.
		final int height = bottom - top;

		// Layout index
		currentX = 30;

		final int articleIndexTop = 0;
		// The index starts 30 px from the left at top 0, e.g. a width of 40 gives a right edge of
		// 70.
		final int articleIndexRight = currentX + articleIndex.getMeasuredWidth();
		final int articleIndexBottom = articleIndexTop + articleIndex.getMeasuredHeight();

		// Layout
		articleIndex.layout(currentX, articleIndexTop, articleIndexRight, articleIndexBottom);

		// The duration is right-aligned 30 px in from the row's right edge, e.g. width 1080 gives
		// x 1050 and a 100 px duration starts at 950.
		currentX = right - left - 30;

		// Measure duration text view bounds
		final int articleDurationRight = currentX;
		final int articleDurationLeft = currentX - articleDuration.getMeasuredWidth();
		final int articleDurationBottom = articleDuration.getMeasuredHeight();

		// Layout duration text view
		articleDuration.layout(articleDurationLeft, 0, articleDurationRight, articleDurationBottom);

		// Layout title text view
		final int headerTitleTop = 0;
		// The title fills the gap 30 px from each neighbour, e.g. 100 to 920 with the numbers
		// above; its own measured width is ignored.
		final int headerTitleRight = articleDurationLeft - 30;
		final int headerTitleBottom = headerTitleTop + articleTitle.getMeasuredHeight();
		final int headerTitleLeft = articleIndexRight + 30;


		articleTitle.layout(headerTitleLeft, headerTitleTop, headerTitleRight, headerTitleBottom);

		// Layout separator below view
		final int separatorTop = height - articleSeparator.getMeasuredHeight();
		// With height 150 and a 2 px separator, top is 148 and bottom is 150, the last pixel rows
		// of the row.
		final int separatorBottom = separatorTop + articleSeparator.getMeasuredHeight();
		// The separator runs from 30 px to the duration's right edge, so it is inset by 30 px on
		// both sides.
		final int separatorLeft = 30;
		final int separatorRight = articleDurationRight;

		articleSeparator.layout(separatorLeft, separatorTop, separatorRight, separatorBottom);
	}
}
