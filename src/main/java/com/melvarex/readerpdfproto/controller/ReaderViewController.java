/*
 * Builds the document page view from the shared ReaderDataHolder instance. onCreateView fetches
 * the holder and its MuPDFCore, sets the core to one or two pages per view from orientation and
 * landscape settings, and wraps the core in the adapter and view; onActivityCreated then relies on
 * those fields to apply the single-page flag and parse enrichments. Page numbers and view indexes
 * are converted both ways: in two-page mode view 0 shows page 0 alone and view n shows pages 2n-1
 * and 2n. Enrichment controllers are built for the selected view after a delay and then used by
 * the pause, hide and clear methods.
 */
package com.melvarex.readerpdfproto.controller;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.readerpdfproto.muPDF.DocumentReaderView;
import com.melvarex.readerpdfproto.muPDF.MuPDFCore;
import com.melvarex.readerpdfproto.muPDF.MuPDFPageAdapter;
import com.melvarex.readerpdfproto.muPDF.ReaderView;
import com.melvarex.readerpdfproto.view.ReaderPageLayout;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.util.List;

public class ReaderViewController extends Fragment{

	private ReaderDataHolder readerDataHolder;
	private MuPDFCore core;

	private DocumentReaderView mDocView;
	private MuPDFPageAdapter muPDFPageAdapter;
	/**
	 * Both controllers are replaced on each fill; the right one is only replaced when the second
	 * index is a real page and otherwise keeps its earlier value.
	 */
	private EnrichementsLayoutController leftEnrichementsLayoutController;
	private EnrichementsLayoutController rightEnrichementsLayoutController;

	/**
	 * Set at the end of onCreateView and returned by getReaderViewControllerInstance, so it is
	 * null until a view has been created.
	 */
	private static ReaderViewController readerFragment;
	private int mOrientation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		readerDataHolder = ReaderDataHolder.getReaderDataHolder();
		if(readerDataHolder == null){
			// No holder exists until ReaderDataHolder.newInstance has run, and the fragment then
			// shows no view.
			return null;
		}
		core = readerDataHolder.getMuPDFCore();
		// The core is null when opening the document failed in the holder, and the display page
		// count is then left unset.
		if(core != null){
			setCoreNumberOfDisplayedPages();
		}
		// The engine reads its fonts and glyph lists from the application's assets.
		PDFBoxResourceLoader.init(getActivity());
		mDocView = new DocumentReaderView(getActivity());
		muPDFPageAdapter = new MuPDFPageAdapter(getActivity(), core);
		mDocView.setAdapter(muPDFPageAdapter);
		mDocView.setBackgroundColor(Color.WHITE);
		readerFragment = this;
		return (mDocView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mDocView.setSinglePageModeActivated(readerDataHolder.isSinglePageInLandscapeActivated(getActivity()));
		readerDataHolder.fillEnrichementsDataFromLocalJson(getActivity());
	}

	private void setCoreNumberOfDisplayedPages(){
		// The one-or-two-page choice is made here; the holder's single-page flag only counts in
		// landscape, because isSinglePageInLandscapeActivated returns false otherwise. A null
		// landscape mode leads to two pages in landscape.
		mOrientation = getResources().getConfiguration().orientation;
		if(mOrientation == Configuration.ORIENTATION_PORTRAIT
				|| readerDataHolder.getLandscapeMode() == ReaderDataHolder.LandscapeMode.SINGLE_PAGE_ONLY
				|| readerDataHolder.isSinglePageInLandscapeActivated(getActivity())){
			core.setDisplayPages(1);
		}else{
			core.setDisplayPages(2);
		}
	}

	/**
	 * Return current reader fragment
	 * @return
	 */
	public static ReaderViewController getReaderViewControllerInstance(){
		return readerFragment;
	}

	/**
	 * Set Document reader view callback
	 * @param documentReaderViewCallback
	 */
	public void setDocumentReaderViewCallback(DocumentReaderView.DocumentReaderViewCallback documentReaderViewCallback){
		mDocView.setDocumentReaderViewCallback(documentReaderViewCallback);
	}

	/**
	 * Pause media views in current page
	 */
	public void pauseMediaInCurrentPage(){
		if(rightEnrichementsLayoutController != null){
			rightEnrichementsLayoutController.pauseMediaViews();
		}
		if(leftEnrichementsLayoutController != null){
			leftEnrichementsLayoutController.pauseMediaViews();
		}
	}

	/**
	 * Hide non permanent enrichements
	 */
	public void hideNonPermanentEnrichementsInCurrentPage(){
		if(rightEnrichementsLayoutController != null){
			rightEnrichementsLayoutController.hideNonPermanentViews();
		}
		if(leftEnrichementsLayoutController != null){
			leftEnrichementsLayoutController.hideNonPermanentViews();
		}
	}

	/**
	 * Clear enrichements in current page
	 */
	public void clearEnrichementsInCurrentPage(){
		if(rightEnrichementsLayoutController != null){
			rightEnrichementsLayoutController.clearEnrichements();
		}
		if(leftEnrichementsLayoutController != null){
			leftEnrichementsLayoutController.clearEnrichements();
		}
	}

	/**
	 * Place enrichements on the selected page after a short delay
	 * @param indexList page indexes, -1 for no page
	 */
	public void fillSelectedpageWithEnrichements(final List<Integer> indexList){
		// The selected view is read 200 ms later rather than now, so the controllers are built on
		// whatever view is selected at that time.
		mDocView.postDelayed(new Runnable() {
			@Override
			public void run() {
				ReaderPageLayout readerPageLayout = (ReaderPageLayout) mDocView.getSelectedView();
				if(readerPageLayout != null){
					leftEnrichementsLayoutController = new EnrichementsLayoutController(readerPageLayout.getLeftEnrichementsLayout());
					// A single index means one page per view, so the right layout is hidden; with
					// two indexes -1 marks an empty side, e.g. [-1, 0] fills only the right side.
					if(indexList.size() == 1){
						leftEnrichementsLayoutController.placeEnrichementsOnPageAtIndex(indexList.get(0));
						readerPageLayout.hideRightEnrichementsLayout();
					}else{
						if(indexList.get(0) > -1){
							leftEnrichementsLayoutController.placeEnrichementsOnPageAtIndex(indexList.get(0));
						}
						if(indexList.get(1) > -1){
							readerPageLayout.showRightEnrichementsLayout();
							rightEnrichementsLayoutController = new EnrichementsLayoutController(readerPageLayout.getRightEnrichementsLayout());
							rightEnrichementsLayoutController.placeEnrichementsOnPageAtIndex(indexList.get(1));
						}
					}
				}
			}
		}, 200L);
	}

	/**
	 * toggle Landscape single page mode (in landscape)
	 * @param isActivated
	 */
	public void toggleSinglePageMode(boolean isActivated){
		// The page number is captured before the core's page count changes, because the same view
		// index means different pages afterwards: view 3 in two-page mode is page 5, which becomes
		// view 5 in single-page mode.
		int savedPageNumber = getDisplayedPageNumber();
		readerDataHolder.setSinglePageInLandscapeActivated(isActivated);
		mDocView.setSinglePageModeActivated(isActivated);
		setCoreNumberOfDisplayedPages();
		destroyReaderLayout();
		mDocView.resetReaderPages();
		muPDFPageAdapter.releaseBitmaps();
		muPDFPageAdapter.invalidateAdapter();
		muPDFPageAdapter.notifyDataSetInvalidated();
		boolean pageChanged = goToPage(savedPageNumber);
		// When the view index did not change, no page change occurs, so the enrichments are
		// cleared and placed again here.
		if(!pageChanged){
			clearEnrichementsInCurrentPage();
			List<Integer> positionsList = readerDataHolder.getRealPositionListAtSelectedIndex(savedPageNumber);
			fillSelectedpageWithEnrichements(positionsList);
		}
	}

	/**
	 * Set night mode
	 * @param isActivated
	 */
	public void setNightModeActivated(boolean isActivated){
		mDocView.setNightModeState(isActivated);
	}

	/**
	 * Go to page
	 * @param item
	 * @return
	 */
	public boolean goToPage(int item){
		// Example in two-page mode: page 5 gives 5/2 + 5%2 = 3 and page 4 gives 2, the view
		// holding that page; pages 0 and 1 map to themselves.
		int viewIndex = readerDataHolder.getNumberOfDisplayedPages() == 2 && item > 1 ? ((item / 2) + (item % 2)) : item;
		return mDocView.setDisplayedViewIndex(viewIndex);
	}

	/**
	 * Return page number of displayed view
	 * @return
	 */
	public int getDisplayedPageNumber(){
		int page = mDocView.getDisplayedViewIndex();
		if(core != null && core.getDisplayPages() == 2){
			// Inverse of goToPage, returning the left page of a spread: view 3 gives 5 and view 0
			// gives 0.
			page = page == 0 ? 0 : (page * 2) - 1;
		}
		return page;
	}

	/**
	 * Destroy global reader layout
	 */
	public void destroyReaderLayout(){
		if(mDocView != null){
			// Each child is cast to ReaderPageLayout, so every child view must be of that type.
			mDocView.applyToChildren(new ReaderView.ViewMapper() {
				@Override
				public void applyToView(View view) {
					((ReaderPageLayout)view).getPageView().releaseBitmaps();
				}
			});
		}
	}

	/**
	 * Display links
	 */
	public void showLinks(){
		// mDocView is null when onCreateView returned without building a view.
		if(mDocView != null){
			mDocView.showLinks();
		}
	}

	/**
	 * hide links
	 */
	public void hideLinks(){
		if(mDocView != null){
			mDocView.hideLinks();
		}
	}
}
