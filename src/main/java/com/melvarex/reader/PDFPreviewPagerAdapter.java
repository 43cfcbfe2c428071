/*
 * Shows one thumbnail per document page in a RecyclerView and loads each bitmap off the main
 * thread. Binding sets the page number and selection mark, then drawPageImageView puts an
 * AsyncDrawable holding a placeholder and a ThumbWorkerTask on the holder's ImageView and starts
 * the task on the thread pool. That drawable is how cancelPotentialWork and onPostExecute find the
 * task now attached to a recycled holder, so a stale result never lands on a view that shows
 * another page. selectedThumbIndex is the only mutable state; changing it rebinds every item.
 */
package com.melvarex.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.reader.PDFPreviewView.PDFPreviewViewHolder;
import com.melvarex.reader.PDFPreviewView.ThumbnailAlignment;
import com.melvarex.readerpdfproto.controller.ReaderDataHolder;
import com.melvarex.readerpdfproto.controller.ReaderDataHolder.LandscapeMode;
import com.melvarex.readerpdfproto.muPDF.MuPDFCore;
import com.melvarex.readerpdfproto.utils.ThumbnailManager;

import java.io.File;
import java.lang.ref.WeakReference;

public class PDFPreviewPagerAdapter 
extends RecyclerView.Adapter<PDFPreviewViewHolder> {

	private int selectedThumbIndex;

	private Context mContext;
	private MuPDFCore mCore;

	private ReaderDataHolder readerDataHolder;
	private ThumbnailManager thumbnailManager;

	private Bitmap mLoadingBitmap;

	/**
	 * The constructor of the adapter
	 * @param context
	 * @param pCore
	 */
	public PDFPreviewPagerAdapter(Context context, MuPDFCore pCore){
		super();

		mContext = context;
		mCore = pCore;

		readerDataHolder = ReaderDataHolder.getReaderDataHolder();

		thumbnailManager = ThumbnailManager.getInstance();

		// Blank 10x10 placeholder that every AsyncDrawable shows until its thumbnail arrives.
		mLoadingBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
	}

	@Override
	public PDFPreviewViewHolder onCreateViewHolder(ViewGroup pParentView, int viewType) {
		// create a new view for the pdf page 
		PDFPreviewView pdfPreviewView = (PDFPreviewView) LayoutInflater.from(mContext)
				.inflate(R.layout.reader_preview_pager_item_layout, pParentView, false);

		// PDFPreviewView derives its width from this height (height / 1.75), so every item matches
		// the list's height.
		pdfPreviewView.setParentHeight(pParentView.getHeight());

		PDFPreviewViewHolder holder = new PDFPreviewViewHolder(pdfPreviewView);

		return holder;
	}

	@SuppressLint("NewApi")
	@Override
	public void onBindViewHolder(PDFPreviewViewHolder pHolder, int pPosition) {
		pHolder.getPDFPreviewView().setPositionText(pPosition + 1);

		// In two-page display, the page after the selected one is also marked, e.g. selected 3
		// marks positions 3 and 4; index 0 is alone, so nothing extra is marked for it.
		if(pPosition == selectedThumbIndex ||
				((mCore.getDisplayPages() == 2) && 
						(selectedThumbIndex > 0) && 
						(selectedThumbIndex  == pPosition - 1)))
			pHolder.getPDFPreviewView().setPreviewSelected( true );
		else
			pHolder.getPDFPreviewView().setPreviewSelected( false );

		// Must be at the end of the method
		drawPageImageView(pHolder, pPosition);
	}

	@Override
	public int getItemCount() {
		return readerDataHolder.getDocumentPagesCount();
	}

	@Override
	public long getItemId(int pPosition) {

		if(mCore.getDisplayPages() == 1){
			return pPosition;
		}
		else{
			if(pPosition > 0){
				// Maps both pages of a spread to one id: 1 and 2 give 1, 3 and 4 give 2, while the
				// cover at 0 keeps 0.
				return (pPosition + 1) / 2;
			}
			else
				return 0;
		}
	}

	/**
	 * The asynchronous method to load the thumbnails
	 * @param pHolder
	 * @param pPosition
	 */
	private void drawPageImageView(final PDFPreviewViewHolder pHolder, int pPosition) {
		if (cancelPotentialWork(pHolder, pPosition))
		{
			final ThumbWorkerTask task = new ThumbWorkerTask(pHolder, pPosition);
			final AsyncDrawable asyncDrawable =
					new AsyncDrawable(mContext.getResources(), mLoadingBitmap, task);
			// The drawable must be attached before the task starts, because onPostExecute compares
			// itself with the task read back from this drawable.
			pHolder.getPDFPreviewView().getImageView().setImageDrawable(asyncDrawable);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Cancel the potential worker a this position
	 * @param pHolder
	 * @param pPosition
	 * @return
	 */
	@SuppressLint("NewApi")
	public static boolean cancelPotentialWork(PDFPreviewViewHolder pHolder, int pPosition) {
		
		// True means a new task should start: no task is attached, or the attached one was for
		// another page and has been cancelled.
		boolean cancelResult = true;

		final ThumbWorkerTask bitmapWorkerTask =
				pHolder.getPDFPreviewView().getThumbWorkerTask();

		if (bitmapWorkerTask != null) {
			final int thumbPosition = bitmapWorkerTask.position;
			// A recycled holder still carrying work for an old page gets that work cancelled; the
			// same page keeps its running task.
			if (thumbPosition != pPosition) {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress
				cancelResult = false;
			}
		}
		
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return cancelResult;
	}

	/**
	 * Fix the position of the selected thumb view
	 * @param pIndex
	 */
	public void setSelectedThumbAtIndex(int pIndex)
	{
		selectedThumbIndex = pIndex;
		notifyDataSetChanged();
	}


	/**
	 * The worker task class to load the thumbs asynchronously
	 *
	 */
	class ThumbWorkerTask  extends AsyncTask<Integer, Void, Bitmap> {
		/**
		 * Weak, so a pending load does not keep a scrapped holder alive.
		 */
		private final WeakReference<PDFPreviewViewHolder> viewHolderReference;
		private int position;

		/**
		 * The constructor of the task
		 * @param pHolder
		 * @param pPosition
		 */
		public ThumbWorkerTask(PDFPreviewViewHolder pHolder, int pPosition)
		{
			viewHolderReference =
					new WeakReference<PDFPreviewViewHolder>(pHolder);
			this.position = pPosition;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {

			Bitmap bitmap = null;

			File readedFile = new File(readerDataHolder.getThumbnailPathAtIndex(position));
			bitmap = thumbnailManager.loadThumbBitmap(readedFile.getPath());

			return bitmap;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task drops its bitmap so nothing is drawn.
			if (isCancelled()) {
				bitmap = null;
			}

			if (viewHolderReference != null && bitmap != null) {
				final PDFPreviewViewHolder holder = viewHolderReference.get();

				if (holder != null) {
					final ThumbWorkerTask thumbWorkerTask =
							holder.getPDFPreviewView().getThumbWorkerTask();

					// Only the task still attached to the holder may write; an older task for a
					// rebound holder stops here.
					if (this == thumbWorkerTask) {
						holder.getPDFPreviewView().getImageView().setImageBitmap(bitmap);
						holder.getPDFPreviewView().setPositionText(position + 1);
						holder.getPDFPreviewView().hideLoader();

						
						// With an even page count the last page has no partner, e.g. 10 pages: 0
						// alone, pairs 1-2 up to 7-8, so index 9 stands alone.
						boolean isTheLastPageShownAlone = (position == readerDataHolder.getDocumentPagesCount() - 1) && 
								(readerDataHolder.getDocumentPagesCount() % 2 == 0);

						boolean mustBeCentered = readerDataHolder.getLandscapeMode() == LandscapeMode.SINGLE_PAGE_ONLY || 
								((MuPDFActivity)mContext).getReaderOrientation() == MuPDFActivity.ReaderOrientation.PORTRAIT_ONLY || 
								isTheLastPageShownAlone ||
								position==0;

						ThumbnailAlignment thumbnailAlignment;

						if(mustBeCentered){

							thumbnailAlignment = ThumbnailAlignment.CENTER;
						}
						else{
							// Odd pages hug the right edge and even pages the left, so pair 1-2
							// meets in the middle like an open spread.
							if((position%2)==1)
								thumbnailAlignment = ThumbnailAlignment.TO_RIGHT;
							else
								thumbnailAlignment = ThumbnailAlignment.TO_LEFT;
						}
						holder.getPDFPreviewView().setThumbnailAlignment(thumbnailAlignment);
					}
				}
			}
		}
	}
}
