package com.melvarex.readerpdfproto.controller;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;

import com.melvarex.readerpdfproto.model.DocumentPage;
import com.melvarex.readerpdfproto.muPDF.MuPDFCore;
import com.melvarex.readerpdfproto.utils.EnrichementsJSONParser;
import com.melvarex.readerpdfproto.utils.ReaderUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retained fragment holding the reader's shared state: the document core, cached pages, reflow
 * pages, display options and the back-navigation stack. The last instance built by newInstance is
 * also kept statically for lookup from other classes.
 */
public class ReaderDataHolder extends Fragment{

	public static final String TAG = "reader_data_holder";
	private static ReaderDataHolder readerDataHolder;

	/**
	 * The delegate is held weakly so this long-lived fragment does not keep it alive; if it has
	 * been collected, the background task does nothing.
	 */
	private WeakReference<ReaderDataHolderDelegate> readerDataHolderDelegateWeakReference;

	private String documentRootDir;
	private String documentName;
	private String issueContentId;

	private int documentPagesCount;
	private MuPDFCore core;

	private SparseArray<DocumentPage> documentPages;
	private ArrayList<Integer> pageContentReflow;
	private ArrayList<Integer> previousPageLIFO;

	private int linksColor;
	private boolean linksAreDisplayed;
	private boolean isNightModeActivated;
	private boolean isSinglePageInLandscapeActivated;
	private boolean zoomingDisabled;

	private int screenWidth;
	private int screenHeight;

	private LandscapeMode landscapeMode;
	private DelegateTask delegateTask;

	public enum ReaderOrientation{
		PORTRAIT_ONLY, LANDSCAPE_ONLY, ALL_AVAILABLE
	}

	public enum LandscapeMode {
		SINGLE_PAGE_ONLY, DOUBLE_PAGE_ONLY, ALL_AVAILABLE
	}

	/**
	 * Replaces the static instance on every call. Root dir and name must be set before the core is
	 * created because the document path is built from them.
	 */
	public static ReaderDataHolder newInstance(String documentRootDir, String documentName, String password){
		readerDataHolder = new ReaderDataHolder();
		readerDataHolder.documentRootDir = documentRootDir;
		readerDataHolder.documentName = documentName;
		readerDataHolder.initialiseCoreWithPassword(password);
		readerDataHolder.documentPages = new SparseArray<DocumentPage>();
		readerDataHolder.pageContentReflow = new ArrayList<Integer>();
		readerDataHolder.previousPageLIFO = new ArrayList<Integer>();
		return readerDataHolder;
	}

	public static ReaderDataHolder getReaderDataHolder(){
		return readerDataHolder;
	}

	/**
	 * Delegate instance for non cancellable operations
	 * @param readerDataHolderDelegate
	 */
	public void setReaderDataHolderDelegate(ReaderDataHolderDelegate readerDataHolderDelegate){
		readerDataHolderDelegateWeakReference = new WeakReference<ReaderDataHolder.ReaderDataHolderDelegate>(readerDataHolderDelegate);
	}

	private void initialiseCoreWithPassword(String password){
		try{
			core = new MuPDFCore(getDocumentPath());
			if(!core.needsPassword() || core.authenticatePassword(password)) {
				documentPagesCount = core.countPages();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its core and caches, across activity recreation such as
		// rotation.
		setRetainInstance(true);
	}

	/**
	 * Launch an async task if no task currently running
	 */
	public void launchNonCancellableOperation(){
		// At most one delegate task runs at a time. A finished task is replaced rather than
		// re-run, since an AsyncTask can execute only once.
		if(delegateTask == null || delegateTask.getStatus() != AsyncTask.Status.RUNNING){
			delegateTask = new DelegateTask();
			// Thread pool executor, so the task does not wait behind tasks on AsyncTask's default
			// serial executor.
			delegateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Return core
	 * @return
	 */
	public MuPDFCore getMuPDFCore(){
		return core;
	}

	/**
	 * Return number of pages being displayed (1 or 2)
	 * @return
	 */
	public int getNumberOfDisplayedPages(){
		// A document that could not be opened has no core and counts as single-page.
		return core == null ? 1 : core.getDisplayPages();
	}

	/**
	 * Return number of document pages
	 * @return
	 */
	public int getDocumentPagesCount(){
		return documentPagesCount;
	}

	/**
	 * Return document page at index
	 * @param index
	 * @return
	 */
	public DocumentPage getDocumentPageAtIndex(int index){
		return documentPages.get(index);
	}

	/**
	 * Add document page at index
	 * @param documentPage
	 * @param index
	 */
	public void addDocumentPageAtIndex(DocumentPage documentPage, int index){
		documentPages.put(index, documentPage);
	}

	/**
	 * Document path
	 * @return String
	 */
	public String getDocumentPath(){
		return documentRootDir + File.separator + documentName;
	}

	/**
	 * Enrichements path
	 * @return String
	 */
	public String getEnrichementsPath(){
		return documentRootDir + File.separator + "enrichements" + File.separator;
	}

	/**
	 * Issue root path
	 * @return String
	 */
	public String getIssueRootPath(){
		return documentRootDir + File.separator;
	}

	/**
	 * Thumbnail path
	 * @param thumbIndex
	 * @return String
	 */
	public String getThumbnailPathAtIndex(int thumbIndex){
		return documentRootDir + "/thumbCache/" + thumbIndex + ".bin";
	}

	/**
	 * return issue content id
	 * @return
	 */
	public String getIssueContentId(){
		return issueContentId;
	}

	/**
	 * Setter issue content id
	 * @param issueContentId
	 */
	public void setIssueContentId(String issueContentId){
		this.issueContentId = issueContentId;
	}

	/**
	 * Return document name
	 * @return String
	 */
	public String getDocumentName(){
		return documentName;
	}

	/**
	 * Return real page index. when there is 2 pages displayed, return 2 indexes
	 * @param selectedIndex
	 * @return index or indexes
	 */
	public List<Integer> getRealPositionListAtSelectedIndex(int selectedIndex){
		boolean doublePageIsShown = getNumberOfDisplayedPages() == 2;
		List<Integer> indexList = new ArrayList<Integer>();
		if(doublePageIsShown){
			if(selectedIndex == 0){
				indexList.add(-1);
				indexList.add(0);
			}else if((selectedIndex * 2) == documentPagesCount){
				indexList.add(documentPagesCount -1);
				indexList.add(-1);
			}else{
				indexList.add((selectedIndex * 2) - 1);
				indexList.add((selectedIndex * 2));
			}
		}else{
			indexList.add(selectedIndex);
		}
		return (indexList);
	}

	/**
	 * Night mode enabled or not
	 * @return
	 */
	public boolean isNightModeActivated(){
		return isNightModeActivated;
	}

	/**
	 * Set true/false Night mode
	 * @param isNightModeActivated
	 */
	public void setNightModeActivated(boolean isNightModeActivated){
		this.isNightModeActivated = isNightModeActivated;
	}

	/**
	 * Return if Landscape single page mode is enabled or not
	 * @param context
	 * @return
	 */
	public boolean isSinglePageInLandscapeActivated(Context context){
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			return isSinglePageInLandscapeActivated;
		}
		return false;
	}

	/**
	 * Enable or disable single page mode for landscape
	 * @param isSinglePageInLandscapeActivated
	 */
	public void setSinglePageInLandscapeActivated(boolean isSinglePageInLandscapeActivated){
		this.isSinglePageInLandscapeActivated = isSinglePageInLandscapeActivated;
	}

	/**
	 * Set if links are displayed or not
	 * @param displayLinks
	 */
	public void setDisplayLinks(boolean displayLinks){
		linksAreDisplayed = displayLinks;
	}

	/**
	 * return true if links are displayed
	 * @return
	 */
	public boolean isLinkDisplayed(){
		return linksAreDisplayed;
	}

	/**
	 * Set & extract color for displaying links
	 * @param color
	 */
	public void setColorLinks(String color){
		// Color.parseColor throws IllegalArgumentException for unrecognised strings; nothing here
		// catches it.
		linksColor = Color.parseColor(color);
	}

	/**
	 * Return color for displaying links border
	 * @return
	 */
	public int getLinksColor(){
		return linksColor;
	}

	/**
	 * returns screen width
	 * @return
	 */
	public int getScreenWidth(){
		return screenWidth;
	}

	/**
	 * set screen width
	 * @param screenWidth
	 */
	public void setScreenWidth(int screenWidth){
		this.screenWidth = screenWidth;
	}

	/**
	 * return screen height
	 * @return
	 */
	public int getScreenHeight(){
		return screenHeight;
	}

	/**
	 * set screen height
	 * @param screenHeight
	 */
	public void setScreenHeight(int screenHeight){
		this.screenHeight = screenHeight;
	}

	/**
	 * parse enrichements file
	 * @param context
	 */
	public void fillEnrichementsDataFromLocalJson(Context context){
		try {
			// JSON and I/O errors are only logged and nothing is parsed.
			String data = ReaderUtils.readClearDataFromLocalFile(getEnrichementsPath(), "published_v1.json");
			JSONObject dataJSON = new JSONObject(data);
			EnrichementsJSONParser.parseJson(dataJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load reflow json file
	 */
	public void loadReflowData(){
		try {
			String data = ReaderUtils.readClearDataFromLocalFile(getIssueRootPath() + File.separator + "reflow" + File.separator, "reflow.json");
			JSONArray dataJSON = new JSONArray(data);
			for(int i = 0; i < dataJSON.length(); i++){
				JSONObject reflowObj = dataJSON.getJSONObject(i);
				JSONArray pages = reflowObj.getJSONArray("pages");
				for(int u = 0; u < pages.length(); u++){
					// Page numbers in the file are 1-based and stored 0-based (page 5 becomes 4).
					// Duplicates are skipped and the list is never cleared, so repeated calls only
					// add.
					int page = pages.getInt(u) -1;
					if(!pageContentReflow.contains(page)){
						pageContentReflow.add(page);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return true if the reflow option should be displayed at page index
	 * @param pageIndex
	 * @return boolean
	 */
	public boolean isReflowAvailableAtPage(int pageIndex){
		// In two-page mode the option shows if either page of the pair, pageIndex or pageIndex +
		// 1, has reflow content.
		if(getNumberOfDisplayedPages() == 2){
			return pageContentReflow.contains(pageIndex) || pageContentReflow.contains(pageIndex + 1);
		}else{
			return pageContentReflow.contains(pageIndex);
		}
	}

	/**
	 * Update previous page LIFO
	 * @param pageNumber
	 */
	public void updatePreviousPageLIFO(int pageNumber){
		// Newest entry goes first. Once the list reaches 7 the oldest is dropped, so at most 6
		// pages are remembered.
		previousPageLIFO.add(0, pageNumber);
		if(previousPageLIFO.size() >= 7){
			previousPageLIFO.remove(6);
		}
	}

	/**
	 * Returns true if previous page button should be displayed
	 * @return boolean
	 */
	public boolean doPreviousPageButtonShouldBeDisplayed(){
		return (previousPageLIFO.size() > 0);
	}

	/**
	 * Pop last page index
	 * @return index
	 */
	public int popLastPageIndexFromStack(){
		// Returns -1 when the stack is empty.
		int lastPosition = -1;
		if(previousPageLIFO.size() > 0){
			lastPosition = previousPageLIFO.get(0);
			previousPageLIFO.remove(0);
		}
		return lastPosition;
	}

	/**
	 * Get landscape configuration mode
	 * @return
	 */
	public LandscapeMode getLandscapeMode(){
		return landscapeMode;
	}

	/**
	 * Set landsacape configuration mode
	 * @param landsacapeConfiguredMode
	 */
	public void setLandscapeMode(LandscapeMode landsacapeConfiguredMode){
		this.landscapeMode = landsacapeConfiguredMode;
	}

	/**
	 * Is zooming disabled
	 * @return
	 */
	public boolean isZoomingDisabled(){
		return zoomingDisabled;
	}

	/**
	 * Set true/false for zooming disabled
	 * @param zoomingDisabled
	 */
	public void setZoomingDisabled(boolean zoomingDisabled){
		this.zoomingDisabled = zoomingDisabled;
	}

	/**
	 * Cancel the delegate task if any
	 */
	public void destroyData(){
		if(delegateTask != null){
			// Cancelling interrupts the thread, but doInBackground never checks for cancellation,
			// so a delegate call already started keeps running.
			delegateTask.cancel(true);
		}
	}

	/**
	 * Delegate for operations to perform in background
	 *
	 */
	public interface ReaderDataHolderDelegate{
		public void performNonCancellableOperation();
	}

	class DelegateTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			// Uses the delegate stored on the static instance, not on the enclosing one.
			if(readerDataHolder.readerDataHolderDelegateWeakReference.get() != null){
				readerDataHolder.readerDataHolderDelegateWeakReference.get().performNonCancellableOperation();
			}
			return null;
		}
	}
}
