package com.melvarex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.readerpdfproto.utils.ThumbnailManager;
import com.melvarex.utils.Utils;
import com.melvarex.widget.CustomRecyclerView;

/**
 * Horizontal strip of page thumbnails with a cover thumbnail and a seek bar under it. The list and
 * the seek bar drive each other, and isUserMovingSeekBar stops that from looping.
 */
public class CheminDeFerView extends ViewGroup {

	public CustomRecyclerView recycledView;
	private FrameLayout recyclerViewContainer;

	public LinearLayoutManager listLayoutManager;

	private SeekBar seekBar;
	public ImageView coverThumbImageView;
	
	/**
	 * This is required to track if it's self scrolling or user scrolling, 
	 * checked in the onScrolled() method of the list scroll listener.
	 * 
	 * If the seek bar was progress automatically (isUserMovingSeekBar == false), then the 
	 * list view should not be scrolled, if user move seek bar progress manually 
	 * (isUserMovingSeekBar == true), then the list view should be scrolled correspondingly.
	 */
	private boolean isUserMovingSeekBar;

	//sync the seek bar progress with the list scrolling
	private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
		// Maps the horizontal scroll offset onto the seek bar range. Example: content 3000px, view
		// 1000px, offset 500 gives 500 / 2000 = 0.25, so progress 25 of 100.
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			//sync progress
			if(!isUserMovingSeekBar){
				
				float contentWidth = ((CustomRecyclerView) recyclerView).getContentWidth();
				float totalScrollableOffset = contentWidth - recyclerView.getWidth();
				float percentValue = ((CustomRecyclerView) recyclerView).getHorizontalOffset() / totalScrollableOffset;
				
				seekBar.setProgress((int) (seekBar.getMax() * percentValue));
			}
		}
	};

	//used for updating list view when changing on seek bar
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Only touch gestures set and clear the flag. Progress set from code (scroll sync,
			// centerCheminDeFerAtPosition) never scrolls the list.
			isUserMovingSeekBar = false;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isUserMovingSeekBar = true;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			if(isUserMovingSeekBar){
				
				// Roughly how many items fit on screen, minus one. Example: width 1000, content
				// 5000, 50 items gives 0.2 * 50 - 1 = 9.
				int nbItemDisplayPerView = (int) (((float) recycledView.getWidth() / recycledView.getContentWidth())
						* recycledView.getAdapter().getItemCount() - 1f);
				float percentValue = (float)progress / (float) seekBar.getMax();
				// The range stops at count minus visible items, so the end of the bar shows the
				// last screenful. Example: progress 50 with 50 items and 9 visible gives (50 - 9)
				// * 0.5 = 20.
				int pos = (int) ((recycledView.getAdapter().getItemCount() - nbItemDisplayPerView) * percentValue);

				listLayoutManager.scrollToPositionWithOffset(pos, 0);
			}
		}
	};


	/*----------------------------------------------------------------------
	 * Constructors
	 ----------------------------------------------------------------------*/
	public CheminDeFerView(Context context) {
		super(context);
	}

	public CheminDeFerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheminDeFerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Children come from the inflated layout, so the lookups in initViews only work from here
		// onward.
		initViews();
	}

	/**
	 *  initialise main view.
	 */
	private void initViews() {
		setClickable(true);
		recyclerViewContainer = findViewById(R.id.recycler_view_container);
		
		// The recycler view is built in code and hosted by the container declared in the layout.
		recycledView = new CustomRecyclerView(getContext());
		
		listLayoutManager = new LinearLayoutManager( getContext() );
		listLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recycledView.setLayoutManager(listLayoutManager);

		recyclerViewContainer.addView(recycledView);

		seekBar = findViewById(R.id.pages_seek_bar);
		// The listener is attached before setMax, but the flag is still false, so any progress
		// change that causes does not scroll the list.
		seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		//configure seekbar
		configureSeekBar();

		coverThumbImageView = findViewById(R.id.cover_thumb_image_view);
		coverThumbImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		recycledView.addOnScrollListener(onScrollListener);
	}

	/**
	 *  resize the thumb of the seek bar.
	 */
	private void configureSeekBar(){
		//resize the thumb of the seek bar to 35dp
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.reader_menu_seekbar_thumb);
		// Draws the thumb resource into a 35dp square, stretching it whatever its aspect ratio.
		Bitmap scaledBitmap = Bitmap.createBitmap(Utils.convertDpIntoItsEquivalentPx(getContext(), 35), 
				Utils.convertDpIntoItsEquivalentPx(getContext(), 35), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaledBitmap);
		canvas.drawBitmap(bitmap, new Rect(0, 0,bitmap.getWidth(),bitmap.getHeight()), new Rect(0,0,scaledBitmap.getWidth(),scaledBitmap.getHeight()), null);
		Drawable draw = new BitmapDrawable(getResources(), scaledBitmap);
		
		seekBar.setThumb(draw);
		seekBar.incrementProgressBy(1);
		// A max of 100 makes progress a percentage. Both listeners scale by getMax(), so they
		// follow any change here.
		seekBar.setMax(100);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int screenViewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int screenViewHeight =  MeasureSpec.getSize(heightMeasureSpec);

		//recycled view height rate in total screen height
		float heightRateForRecView = 0.75f;
		
		// Example: 400px of height gives the thumbnail strip 300px.
		int recycledViewHeight = (int) (screenViewHeight * heightRateForRecView );
		
		//Chemin De Fer view width
		int recycledViewWidth = screenViewWidth;
			// Measuring the container also measures the recycler view. onLayout reads the recycler
			// view's measured height.
			recyclerViewContainer.measure(MeasureSpec.makeMeasureSpec(recycledViewWidth,MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(recycledViewHeight, MeasureSpec.EXACTLY));

		//Cover Thumb ImageView
			coverThumbImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 40),MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 60), MeasureSpec.EXACTLY));

		//SeekBar
		int seekbarPreferredWidth = screenViewWidth - coverThumbImageView.getMeasuredWidth() * 2;	

		seekBar.measure(MeasureSpec.makeMeasureSpec(seekbarPreferredWidth,MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(),35), MeasureSpec.EXACTLY));

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int width = right - left;
		int height = bottom - top;
		
		int childTop = 0;
		int childLeft = 0;
		
		// Place the recycler view container at the top
		recyclerViewContainer.layout(
				childLeft, 
				childTop, 
				width, 
				childTop + recycledView.getMeasuredHeight());

		//Place the CoverThumbImageView at the left of the view with 10dp margin
		childLeft = Utils.convertDpIntoItsEquivalentPx(getContext(), 10);

		int coverThumbViewRight = childLeft + coverThumbImageView.getMeasuredWidth();
		int coverThumbViewBottom = height - Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
		int coverThumbViewTop = coverThumbViewBottom - coverThumbImageView.getMeasuredHeight();

		coverThumbImageView.layout(
				childLeft, 
				coverThumbViewTop, 
				coverThumbViewRight, 
				coverThumbViewBottom);

		//Place the SeekBar at the bottom
		childLeft = coverThumbImageView.getRight() + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
		int seekBarRight = childLeft + seekBar.getMeasuredWidth();
		
		// Vertically centres the seek bar on the cover thumbnail. Example: thumb top 500, height
		// 180, bar height 105 gives centre 590, bottom 642, top 537.
		int seekBarBottom = coverThumbImageView.getTop() + coverThumbImageView.getMeasuredHeight() / 2 + seekBar.getMeasuredHeight() / 2;
		int seekBarTop = seekBarBottom - seekBar.getMeasuredHeight();

		seekBar.layout(
				childLeft, 
				seekBarTop, 
				seekBarRight, 
				seekBarBottom);
	}

	void centerCheminDeFerAtPosition(int position){
		
		// The item's left edge lands a quarter of the way in, e.g. 250px on a 1000px strip.
		int offset = recycledView.getWidth() * 1 / 4;
		listLayoutManager.scrollToPositionWithOffset(position, offset);
		
		// Set from code, so onProgressChanged does not scroll the list again. The bar is a
		// percentage: the last page of the list gives its max.
		int lastPosition = listLayoutManager.getItemCount() - 1;
		seekBar.setProgress(lastPosition > 0 ? seekBar.getMax() * position / lastPosition : 0);
	}

	void setCoverThumbFilePath(String thumbFilePath){
		ThumbnailManager.getInstance().loadThumbToImageViewAsynchronously(thumbFilePath, coverThumbImageView);
	}
}
