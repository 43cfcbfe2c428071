/*
 * Sends the reader's analytics tags through AnalyticsManager. One shared instance holds the
 * current content's name and ids, and every tag carries them. newInstance sets those fields and
 * puts the instance back on the EventBus after destroyEventsManager took it off. Enrichment events
 * reach it through that bus. Page reading time is measured in two calls: startCountingTimeForPages
 * stamps the visible pages, and tagMovedOffPages sends one tag per stamped page with the seconds
 * elapsed since then.
 */
package com.melvarex.reader;

import android.os.SystemClock;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.viewer.events.EnrichmentTagEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReaderEventsManager {

    /**
     * One visible page and the elapsed-realtime moment it was stamped; pageNumber starts at -1 so
     * an unstamped entry is skipped by tagMovedOffPages.
     */
    private static class PageTagData {

        private int pageNumber = -1;
        private long timestamp;

        /**
         * Two entries are equal when their page numbers match, whatever their timestamps, which is
         * what lets contains() reject a repeated page.
         */
        @Override
        public boolean equals(Object obj) {
            if (getClass() == obj.getClass()) {
                PageTagData otherPage = (PageTagData) obj;
                return otherPage.pageNumber == this.pageNumber;
            }
            return false;
        }
    }

    private static ReaderEventsManager readerEventsManager;

    /**
     * Pages stamped by the last non-empty startCountingTimeForPages call, each page at most once.
     */
    private final List<PageTagData> pageTagDataArray;

    private final AnalyticsManager analyticsManager;

    private String contentName;
    private String contentId;
    private String idForPublisher;

    private ReaderEventsManager() {
        pageTagDataArray = new ArrayList<>();
        analyticsManager = AnalyticsManager.getAnalyticsManagerInstance();

        EventBus.getDefault().register(this);
    }

    /**
     * Reuses the existing instance if there is one, registering it again if destroyEventsManager
     * ran, and overwrites its content fields, so every tag sent afterwards carries the latest
     * content's name and ids.
     */
    public static ReaderEventsManager newInstance(String contentName, String contentId, String idForPublisher) {
        if (readerEventsManager == null) {
            readerEventsManager = new ReaderEventsManager();
        } else if (!EventBus.getDefault().isRegistered(readerEventsManager)) {
            EventBus.getDefault().register(readerEventsManager);
        }

        readerEventsManager.contentName = contentName;
        readerEventsManager.contentId = contentId;
        readerEventsManager.idForPublisher = idForPublisher;

        return readerEventsManager;
    }

    /**
     * Creates the instance without content fields if newInstance never ran, so tags sent then
     * carry null name and ids; an existing instance is returned as it is, registered or not.
     */
    public static ReaderEventsManager getReaderEventsManager() {
        if (readerEventsManager == null) {
            readerEventsManager = new ReaderEventsManager();
        }

        return readerEventsManager;
    }

    /**
     * With BACKGROUND mode EventBus calls this off the main thread when the event is posted from
     * the main thread, and on the posting thread otherwise.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEnrichmentTagEventReceived(EnrichmentTagEvent enrichmentTagEvent) {
        AnalyticTag tag = AnalyticTag.newInstance("enrichissement_affiché");
        tag.addParameter("code", idForPublisher);
        tag.addParameter("contentId", contentId);
        tag.addParameter("nom", enrichmentTagEvent.getEnrichmentName());
        tag.addParameter("type", enrichmentTagEvent.getEnrichmentType());

        analyticsManager.sendTag(tag);
    }

    void clear() {
        pageTagDataArray.clear();
    }

    /**
     * An empty list returns before the clear, so the pages stamped earlier stay in place and keep
     * timing.
     */
    void startCountingTimeForPages(List<Integer> pagesNumbers) {
        if (pagesNumbers.isEmpty())
            return;

        pageTagDataArray.clear();
        for (int pageNumber : pagesNumbers) {
            // The screen is added before the duplicate check, so a repeated number such as [3, 3]
            // adds the screen "4" twice but stores a single entry; page numbers go out one-based.
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("LISEUSE", contentId, String.valueOf(pageNumber + 1));
            PageTagData pageData = new PageTagData();
            pageData.pageNumber = pageNumber;
            pageData.timestamp = SystemClock.elapsedRealtime();

            if (!pageTagDataArray.contains(pageData)) {
                pageTagDataArray.add(pageData);
            }
        }
    }

    /**
     * The list is not cleared here, so a second call sends the same pages again, each measured
     * from its original stamp.
     */
    void tagMovedOffPages() {
        for (PageTagData pageData : pageTagDataArray) {
            if (pageData.pageNumber >= 0) {
                long newTimestamp = SystemClock.elapsedRealtime();
                // Both values come from elapsedRealtime, which keeps counting during deep sleep
                // and does not move with wall-clock changes.
                long pageDisplayTime = newTimestamp - pageData.timestamp;

                AnalyticTag tag = AnalyticTag.newInstance("page_affichée");
                tag.addParameter("nom", contentName);
                tag.addParameter("code", idForPublisher);
                tag.addParameter("contentId", contentId);
                tag.addParameter("page", Integer.toString(pageData.pageNumber + 1));
                // toSeconds truncates, so a page shown for 2999 ms reports "2" and one shown under
                // a second reports "0".
                tag.addParameter("durée_en_secondes", Long.toString(TimeUnit.MILLISECONDS.toSeconds(pageDisplayTime)));

                analyticsManager.sendTag(tag);
            }
        }
    }

    void tagNightModeOption(boolean isNightModeActivated) {
    }

    void tagTwinViewOption(boolean isTwinViewActivated) {
    }

    void tagSinglePageOption(boolean isSinglePageActivated) {
    }

    void tagReaderOptions(boolean isNightModeActivated, boolean isTwinViewActivated, boolean isSinglePageActivated) {
    }

    void tagBookmarkCreated(int pageNumber) {
        AnalyticTag tag = AnalyticTag.newInstance("favori_ajouté");
        tag.addParameter("nom", contentName);
        tag.addParameter("code", idForPublisher);
        tag.addParameter("contentId", contentId);
        // The page number is sent as given, without the +1 that tagMovedOffPages applies.
        tag.addParameter("page", Integer.toString(pageNumber));

        analyticsManager.sendTag(tag);
    }

    void tagSearchKeyword(String keyword) {
        AnalyticTag tag = AnalyticTag.newInstance("recherche_interne_edition");
        tag.addParameter("nom", contentName);
        tag.addParameter("code", idForPublisher);
        tag.addParameter("contentId", contentId);
        tag.addParameter("mot_clé", keyword);

        analyticsManager.sendTag(tag);
    }

    public void tagPreviousPageButtonClicked(int currentIndex) {
    }

    void tagReaderInLandscape(boolean landscapeMode) {
    }

    // The older reader's menu tags: none in the current analytics (ReflowActivity tags its opening).
    void sendMenuOpenedTag() {
    }

    void sendMenuClosedTag() {
    }

    void sendCheminDeFerOpenedTag() {
    }

    void sendReflowOpenedTag(String contentName) {
    }

    public void reflowOpened() {
        // The article-mode screen is added with a null page, unlike the per-page reader screens.
        AnalyticsManager.getAnalyticsManagerInstance().addScreen("MODE_ARTICLE", contentId, null);
    }

    public void tagReflowArticleDisplayed(String articleTitle) {
        AnalyticTag tag = AnalyticTag.newInstance("article_reflow_affiché");
        tag.addParameter("nom", contentName);
        tag.addParameter("code", idForPublisher);
        tag.addParameter("contentId", contentId);
        tag.addParameter("articleTitre", articleTitle);

        analyticsManager.sendTag(tag);
    }

    public void tagSpeakReflowArticle(String articleTitle, String source) {
        AnalyticTag tag = AnalyticTag.newInstance("article_reflow_écouté");
        tag.addParameter("nom", contentName);
        tag.addParameter("code", idForPublisher);
        tag.addParameter("contentId", contentId);
        tag.addParameter("articleTitre", articleTitle);
        tag.addParameter("audioSource", source);
        // The context value is fixed, so every call reports the reader as the source screen.
        tag.addParameter("context", "liseuse");

        analyticsManager.sendTag(tag);
    }

    public void interstitialDisplayed(String interstitialName) {
        AnalyticTag tag = AnalyticTag.newInstance("interstitiel_liseuse_affiché");
        // Here "nom" holds the interstitial's name rather than the content name, which this tag
        // does not include.
        tag.addParameter("nom", interstitialName);
        tag.addParameter("contentId", contentId);
        tag.addParameter("code", idForPublisher);

        analyticsManager.sendTag(tag);
    }

    public void interstitialClicked(String interstitialName) {
        AnalyticTag tag = AnalyticTag.newInstance("interstitiel_liseuse_selectionné");
        tag.addParameter("nom", interstitialName);
        tag.addParameter("contentId", contentId);
        tag.addParameter("code", idForPublisher);

        analyticsManager.sendTag(tag);
    }

    /**
     * The static instance is kept. After this call it receives no more EventBus events until
     * newInstance registers it again for the next content.
     */
    void destroyEventsManager() {
        EventBus.getDefault().unregister(this);
    }
}
