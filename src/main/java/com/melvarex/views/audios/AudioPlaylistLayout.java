/*
 * Shows a playlist as a RecyclerView whose adapter wraps a list owned here and created in
 * onFinishInflate. Callers fill the list from getViewAdaptersList, then call updateAllViews or
 * appendAdaptersWithData to notify the adapter. Scroll and tap events go to a callback held only
 * through a weak reference. Position 0 is treated as the header, both in getHeaderView and in the
 * index shift on clicks.
 */
package com.melvarex.views.audios;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.AudioPlaylistRecyclerAdapter;
import com.melvarex.model.Issue;
import com.melvarex.utils.RecyclerItemClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/************************************************************************************
 * RecyclerView representing our audio playlist
 ************************************************************************************/
public class AudioPlaylistLayout extends RecyclerView
{
	// Adapter for view
	private AudioPlaylistRecyclerAdapter audioPlaylistAdapter;

	// ViewAdapters list
	private List<Object> viewAdaptersList;

	// Callback
	private WeakReference<AudioPlaylistLayoutCallback> audioPlaylistLayoutCallbackWeakReference;
	/**
	 * onItemClickedAtIndex gets the adapter position minus one; onScrollBottomReached can fire on
	 * every scroll event while the last item stays visible.
	 */
	public interface AudioPlaylistLayoutCallback {
		void onItemClickedAtIndex(final int position);
		void onScrollBottomReached();
	}

	/**
	 * Created in onFinishInflate and read by the scroll listener for visible and total counts.
	 */
	private GridLayoutManager gridLayoutManager;

	//-------------------------------------------------
	// Lifecycle
	//-------------------------------------------------

	public AudioPlaylistLayout(final Context context)
	{
		super(context);
	}

	public AudioPlaylistLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AudioPlaylistLayout(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Initializing list for adapter
		viewAdaptersList = new ArrayList<>();

		// Initializing our playlist adapter
		audioPlaylistAdapter = new AudioPlaylistRecyclerAdapter(viewAdaptersList);
		setAdapter(audioPlaylistAdapter);

		// Setup layout manager
		gridLayoutManager = new GridLayoutManager(getContext(), 1);
		// Span count 1 and span size 1 for every position put each item on its own full-width row.
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public int getSpanSize(final int position)
			{
				return 1;
			}
		});
		setLayoutManager(gridLayoutManager);

		// Add on scroll listener
		addOnScrollListener(onScrollListener);

		// Add on item touch listener
		addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));

		// Holding a reference to null lets the listeners call get() safely before any callback is
		// set.
		audioPlaylistLayoutCallbackWeakReference = new WeakReference<>(null);
	}

	public void updateAudioTrackSelected(int audioTrackSelected) {
		// Posting delays the adapter update to the view's message queue, so it runs after the
		// current frame's work.
		post(() -> audioPlaylistAdapter.updateAudioTrackSelected(audioTrackSelected));
	}

	public void setIssue(final Issue issue) {
		audioPlaylistAdapter.setIssue(issue);
	}

	/**
	 * The live list the adapter reads, not a copy; changes show only after updateAllViews or
	 * appendAdaptersWithData.
	 */
	public List<Object> getViewAdaptersList() {
		return viewAdaptersList;
	}

	public void updateAllViews() {
		audioPlaylistAdapter.notifyDataSetChanged();
	}

	public void appendAdaptersWithData(final int oldListSize, final int newListSize) {
		// Inserts newListSize - oldListSize items at oldListSize, e.g. 5 and 12 insert 7 items
		// starting at index 5.
		audioPlaylistAdapter.notifyItemRangeInserted(oldListSize, newListSize - oldListSize);
	}

	public void setAudioPlaylistLayoutCallback(final AudioPlaylistLayoutCallback audioPlaylistLayoutCallback) {
		// Only a weak reference is kept, so the caller must hold the callback strongly or events
		// stop arriving.
		audioPlaylistLayoutCallbackWeakReference = new WeakReference<>(audioPlaylistLayoutCallback);
	}

	public AudioPlaylistHeaderView getHeaderView() {
		// Returns null when item 0 is not attached, e.g. when scrolled away; throws if no layout
		// manager is set.
		return (AudioPlaylistHeaderView)Objects.requireNonNull(getLayoutManager()).findViewByPosition(0);
	}

	//-------------------------------------------------
	// Scroll listener
	//-------------------------------------------------

	private final RecyclerView.OnScrollListener onScrollListener = new OnScrollListener()
	{
		@Override
		public void onScrolled(final RecyclerView recyclerView, final int dX, final int dY)
		{
			// Make sure callback is valid
			if (audioPlaylistLayoutCallbackWeakReference.get() == null) {
				return;
			}

			// With the first visible item at 10, 8 children attached and 18 items, 10 + 8 >= 18
			// reports the bottom.
			int numberOfItemsShown = gridLayoutManager.getChildCount();
			int totalNumberOfItems = gridLayoutManager.getItemCount();
			int offsetTop = gridLayoutManager.findFirstVisibleItemPosition();

			if (offsetTop + numberOfItemsShown >= totalNumberOfItems) {
				audioPlaylistLayoutCallbackWeakReference.get().onScrollBottomReached();
			}
		}
	};

	//-------------------------------------------------
	// Touch listener
	//-------------------------------------------------

	private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener()
	{
		@Override
		public void onItemClick(final View view, final int position)
		{
			// Case when our clicked view is actually an AudioArticleView
			if (view instanceof AudioArticleView) {
				// Taps on any other view type, such as the header, are ignored.
				if (audioPlaylistLayoutCallbackWeakReference.get() != null) {
					// Position 0 is the header, so shift the index by one
					audioPlaylistLayoutCallbackWeakReference.get().onItemClickedAtIndex(position-1);
				}
			}
		}

		@Override
		public void onItemLongClick(final View view, final int position)
		{
			// Do nothing
		}
	};
}
