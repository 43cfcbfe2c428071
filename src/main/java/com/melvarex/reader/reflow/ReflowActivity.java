/*
 * Hosts the article mode. It parses the issue's reflow/reflow.json into articles and matching list
 * rows, pages through the articles with a ViewPager2 of fragments, and offers an overlay list to
 * jump between them. The starting article is the first one holding the CURRENT_PAGE extra, turned
 * 1-based. Each page change marks the selected row, reports the article to ReaderEventsManager
 * when one exists, and updates the activity result. Zoom lives in the activity: it is saved across
 * recreation, given to new article fragments and posted on EventBus as a ZoomChangedEvent.
 */
package com.melvarex.reader.reflow;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.ReflowArticle;
import com.melvarex.reader.ReaderEventsManager;
import com.melvarex.reader.reflow.ReflowArticleListItemView.ArticleListItemViewAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.viewer.utils.ReaderUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Article mode: the issue's articles from reflow/reflow.json, one a page, and their list. It
 * starts on the article of CURRENT_PAGE (real, 0-based) and returns the first page of the last
 * article shown as LAST_SELECTED_PAGE.
 */
public class ReflowActivity extends AppCompatActivity {

    private static final String ZOOM_FACTOR = "zoomFactor";
    /**
     * Each zoom button tap moves the factor by this much, within the limits changeZoom applies.
     */
    private static final float ZOOM_STEP = 0.2f;

    /**
     * Filled together with articleListItems in loadArticles, so an index names the same article in
     * both lists; the pager and the overlay list rely on this.
     */
    private final List<ReflowArticle> reflowArticles = new ArrayList<>();
    private final List<ArticleListItemViewAdapter> articleListItems = new ArrayList<>();
    private String issueRootDir;
    /**
     * Article audio links from the launching intent. When none were passed the map is empty, so
     * fragments never receive null.
     */
    private HashMap<String, String> articleAudioUrls;
    private float zoomFactor = 1f;
    private ViewPager2 articlesPager;
    private RecyclerView articlesListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reflow_activity_layout);

        Bundle extras = getIntent().getExtras();
        issueRootDir = extras.getString("ISSUE_ROOT_DIR");
        Bundle audioBundle = extras.getBundle("audio_urls");
        // The serializable entry is cast unchecked; a missing bundle or entry leaves the map null,
        // and it is replaced just below.
        articleAudioUrls = audioBundle == null ? null : (HashMap<String, String>) audioBundle.getSerializable("audio_urls");
        if (articleAudioUrls == null) {
            articleAudioUrls = new HashMap<>();
        }
        if (savedInstanceState != null) {
            // Restores the zoom after recreation, or 1 when the key is missing.
            zoomFactor = savedInstanceState.getFloat(ZOOM_FACTOR, 1f);
        }
        // Articles are loaded before the adapter is set, so getItemCount sees the full list on the
        // first layout.
        loadArticles();

        articlesPager = findViewById(R.id.articles_pager);
        articlesPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Each article fragment gets the zoom current at its creation; later changes are
                // sent as a ZoomChangedEvent.
                return ReflowArticleFragment.newInstance(zoomFactor, reflowArticles.get(position), articleAudioUrls);
            }

            @Override
            public int getItemCount() {
                return reflowArticles.size();
            }
        });
        articlesPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the list selection, the analytics tag and the activity result in step with
                // the article on screen.
                onArticleSelected(position);
            }
        });

        articlesListView = findViewById(R.id.articles_list_view);
        articlesListView.setLayoutManager(new LinearLayoutManager(this));
        articlesListView.setAdapter(new ReflowArticleListAdapter(articleListItems));
        articlesListView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnRecycledItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Jumping without animation avoids scrolling through every article in between, and
                // the list closes after the choice.
                articlesPager.setCurrentItem(position, false);
                articlesListView.setVisibility(View.GONE);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        findViewById(R.id.articles_list_button).setOnClickListener(view ->
                articlesListView.setVisibility(articlesListView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        findViewById(R.id.zoom_in_button).setOnClickListener(view -> changeZoom(ZOOM_STEP));
        findViewById(R.id.zoom_out_button).setOnClickListener(view -> changeZoom(-ZOOM_STEP));
        findViewById(R.id.close_reflow_button).setOnClickListener(view -> finish());

        // Only on first creation: after recreation the pager restores its own position, and the
        // open event is not counted twice.
        if (savedInstanceState == null) {
            ReaderEventsManager readerEventsManager = ReaderEventsManager.getReaderEventsManager();
            if (readerEventsManager != null) {
                readerEventsManager.reflowOpened();
            }
            // CURRENT_PAGE is 0-based while article pages are 1-based, so 1 is added; 0 looks for
            // the article holding page 1.
            articlesPager.setCurrentItem(getArticleIndexForPage(extras.getInt("CURRENT_PAGE") + 1), false);
        }
    }

    private void loadArticles() {
        try {
            // Read through ReaderUtils from the issue's reflow folder. A JSON error ends the loop,
            // and only the articles parsed before it are kept.
            JSONArray jsonArray = new JSONArray(ReaderUtils.readClearDataFromLocalFile(getReflowPath() + File.separator, "reflow.json"));
            for (int i = 0; i < jsonArray.length(); i++) {
                ReflowArticle reflowArticle = new ReflowArticle();
                reflowArticle.fillObjectFromJSON(jsonArray.getJSONObject(i));
                reflowArticles.add(reflowArticle);

                ArticleListItemViewAdapter item = new ArticleListItemViewAdapter();
                item.title = reflowArticle.title;
                item.description = reflowArticle.description;
                // Pages are joined for the row's label, so [3, 4] becomes "3, 4" inside the
                // reflow_article_pages string; an article without pages gets an empty label.
                item.pages = reflowArticle.pages.isEmpty() ? "" : getString(R.string.reflow_article_pages, TextUtils.join(", ", reflowArticle.pages));
                // The thumbnail is named after the 0-based index of the article's first page, so
                // first page 3 uses 2.bin; an article without pages uses 0.
                int thumbPage = reflowArticle.pages.isEmpty() ? 0 : reflowArticle.pages.get(0) - 1;
                item.thumbFilePath = issueRootDir + "thumbCache" + File.separator + thumbPage + ".bin";
                item.accessibilityDescription = reflowArticle.title;
                articleListItems.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first article on the 1-based page, else the first article.
     */
    private int getArticleIndexForPage(int pageNumber) {
        // Scans in file order, so when articles share a page the earlier one wins.
        for (int i = 0; i < reflowArticles.size(); i++) {
            if (reflowArticles.get(i).pages.contains(pageNumber)) {
                return i;
            }
        }
        return 0;
    }

    private void onArticleSelected(int position) {
        ReflowArticle reflowArticle = reflowArticles.get(position);
        // Exactly one row is marked selected, and the whole list is redrawn because any row may
        // have changed.
        for (int i = 0; i < articleListItems.size(); i++) {
            articleListItems.get(i).isSelected = i == position;
        }
        articlesListView.getAdapter().notifyDataSetChanged();

        ReaderEventsManager readerEventsManager = ReaderEventsManager.getReaderEventsManager();
        if (readerEventsManager != null) {
            readerEventsManager.tagReflowArticleDisplayed(reflowArticle.title);
        }
        // An article without pages leaves the previous result in place. Otherwise its first page
        // goes back 0-based (5 becomes 4), the same base CURRENT_PAGE uses.
        if (!reflowArticle.pages.isEmpty()) {
            setResult(RESULT_OK, new Intent().putExtra("LAST_SELECTED_PAGE", reflowArticle.pages.get(0) - 1));
        }
    }

    private void changeZoom(float step) {
        // Clamped to 0.6–3, so 2.9 + 0.2 gives 3. The event is posted even when the clamped value
        // didn't change.
        zoomFactor = Math.max(0.6f, Math.min(3f, zoomFactor + step));
        EventBus.getDefault().post(new ZoomChangedEvent(zoomFactor));
    }

    /**
     * issueRootDir is joined with no separator added, so it must end with one for this to name the
     * folder inside it.
     */
    public String getReflowPath() {
        return issueRootDir + "reflow";
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat(ZOOM_FACTOR, zoomFactor);
    }
}
