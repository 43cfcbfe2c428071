package com.melvarex.reader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.Utils;

/**
 * One thumbnail cell: selection bar, page image, loader and page number. Its size comes from the
 * parent height, not from the measure specs.
 */
public class PDFPreviewView extends ViewGroup {


	public enum ThumbnailAlignment{
		TO_LEFT, TO_RIGHT, CENTER;
	}

	/**
	 * Cell width is parent height / 1.75, e.g. 700px tall gives 400px wide.
	 */
	private static final float VIEW_RATIO = 1.75f;

	private TextView pageNumber;
	private ImageView imageView;
	private ProgressBar thumbLoader;
	private View selectionIndicatorView;
	
	private int parentHeight;
	private ThumbnailAlignment thumbnailAlignment;


	/**
	 * The view holder for this view in recyclerview
	 *
	 */
	public static class PDFPreviewViewHolder extends RecyclerView.ViewHolder{

		private PDFPreviewView pdfPreviewView;

		/**
		 * The constructor of the class
		 * @param pItemView
		 */
		public PDFPreviewViewHolder(View pItemView) {
			super(pItemView);

			pdfPreviewView = (PDFPreviewView) pItemView;
		}

		public PDFPreviewView getPDFPreviewView(){
			return pdfPreviewView;
		}

	}

	public PDFPreviewView(Context context) {
		super(context);
	}

	public PDFPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PDFPreviewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		selectionIndicatorView = findViewById(R.id.selection_indicator_view);
		imageView = findViewById(R.id.preview_image_view);
		pageNumber = findViewById(R.id.preview_page_number);
		thumbLoader = findViewById(R.id.thumbLoader);
		
		// Stays CENTER until a load finishes. A recycled view keeps its previous alignment until
		// then.
		thumbnailAlignment = ThumbnailAlignment.CENTER;
	}

	public void setParentHeight(int pParentHeight){
		parentHeight = pParentHeight;
	}

	public void setThumbnailAlignment(ThumbnailAlignment pThumbnailAlignment){
		thumbnailAlignment = pThumbnailAlignment;
	}


	/**
	 * Set the number position text view
	 * @param pText
	 */
	public void setPositionText(int pText){
		pageNumber.setText(String.valueOf(pText));
	}

	/**
	 * Return an ImageView instance of this layout
	 * @return
	 */
	public ImageView getImageView(){
		return imageView;
	}

	/**
	 * Show or hide the selection indicator
	 */
	public void setPreviewSelected(boolean pSelected)
	{
		if(pSelected)
			selectionIndicatorView.setVisibility(View.VISIBLE);
		else
			selectionIndicatorView.setVisibility(View.GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		
		// Measure specs are ignored. With a parent height of 0 every child measures to 0.
		int width =  (int) (parentHeight/VIEW_RATIO);
		int height = parentHeight;
		
		//short side of the thumb will have 95% of the view width
		int imageWidth = (int) (width*0.95);

		//long side will take the standard page ratio
		int imageHeight = (int) (imageWidth * 1.4142);
		
		

		//The indicator view takes the width of the thumb
		selectionIndicatorView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 3),
						MeasureSpec.EXACTLY));

		imageView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));

		pageNumber.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		thumbLoader.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 22), 
				MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 22), MeasureSpec.EXACTLY));

		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;

		
		//Horizontal position of the main layout components
		int left = (width - imageView.getMeasuredWidth())/2;

		// Default is centred, e.g. left = 10 for a 380px image in a 400px cell. TO_RIGHT gives 20.
		switch (thumbnailAlignment) {
		case CENTER:
			break;

		case TO_LEFT:
			left = 0;
			break;

		case TO_RIGHT:
			left = width - imageView.getMeasuredWidth();
			break;

		default:
			break;
		}
		
		int right =left + imageView.getMeasuredWidth();



		//Place the indicator view at the top of the preview view
		int top = height*1/20;
		int bottom = top + selectionIndicatorView.getMeasuredHeight();
		selectionIndicatorView.layout(left, top, right, bottom);

		//The preview image view will appear at the just under the indicator View, at the middle of the view
		top = selectionIndicatorView.getBottom() + height*1/20;
		bottom = top + imageView.getMeasuredHeight();
		imageView.layout(left, top, right, bottom);
		
		//Place the loader view at the middle of the image view
		left = imageView.getMeasuredWidth() / 2 + left - thumbLoader.getMeasuredWidth() / 2;
		top = imageView.getMeasuredHeight() / 2 + top - thumbLoader.getMeasuredHeight() / 2;
		right = left + thumbLoader.getMeasuredWidth();
		bottom = top + thumbLoader.getMeasuredHeight();
		thumbLoader.layout(left, top, right, bottom);

		//The number position will appear at the bottom of the image view, at the middle
		left = imageView.getLeft() + (imageView.getMeasuredWidth() - pageNumber.getMeasuredWidth()) / 2;
		top = imageView.getBottom() + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
		right = left + pageNumber.getMeasuredWidth();
		bottom = top + pageNumber.getMeasuredHeight();
		pageNumber.layout(left, top, right, bottom);

	}


	public void hideLoader(){
		thumbLoader.setVisibility(View.GONE);
	}

	/**
	 * Get the async task associated with this view
	 * @return
	 */
	public PDFPreviewPagerAdapter.ThumbWorkerTask getThumbWorkerTask() {

		// null until onFinishInflate has run.
		if(imageView != null){
			final Drawable drawable = imageView.getDrawable();
			// Once a loaded bitmap replaces the AsyncDrawable, no task is reported and the next
			// bind starts a fresh load.
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getThumbWorkerTask();
			}
		}
		
		return null;
	}
}
