/*
 * Builds a catalog screen from one overview entry, stacking rubric previews, category previews, a
 * featured "à la une" block and rubric shortcut links in the order the entry lists them. The view
 * build is split in two: loadFromData first works out which issues would be shown and, if any are
 * not yet in the shared data holder, asks the worker fragment to fetch them and waits for a
 * DataLoadedEvent before building; otherwise it builds at once. Event bus handlers forward
 * download and unlock events to the module delegates created during the build. A tag filter chosen
 * in a dialog rebuilds the whole view and hides the featured and shortcut blocks.
 */
package com.melvarex.controllers;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.CatalogEntry;
import com.melvarex.model.CategoryPreviewEntry;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.views.overview.ALaUneView;
import com.melvarex.views.overview.CatalogFragmentView;
import com.melvarex.views.overview.CategoryPreviewView;
import com.melvarex.views.overview.RubricPreviewView;
import com.melvarex.views.overview.RubricShortcutsView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogFragment extends Fragment implements TagSelectionDialogFragment.TagSelectionListener
{
    /**
     * Resolved from the overview id in onCreate; every build walks its entriesOrder, entriesData
     * and color.
     */
    CatalogEntry data;
    private GenericMagDataHolder genericMagDataHolder;
    private ALaUneModuleDelegate aLaUneModuleDelegate;
    /**
     * Rebuilt on each build, so event handlers only reach the delegates of the views currently
     * shown.
     */
    private List<RubricPreviewModuleDelegate> rubricPreviewModuleDelegateList;
    private List<CategoryPreviewModuleDelegate> categoryPreviewModuleDelegateList;
    private CatalogFragmentView catalogView;
    /**
     * Selected tag ids; a non-empty list hides the featured and shortcut blocks and is handed to
     * each preview delegate.
     */
    private List<String> tagSelected;
    private Map<String, String> tags;
    private CircularProgressIndicator progressBar;
    /**
     * Content ids already passed to a fetch; Set.add returns false for a repeat, so no id is
     * requested twice during the fragment's life.
     */
    private final Set<String> requestedContentIds = new HashSet<>();
    /**
     * The overview id travels in the arguments bundle so it survives the fragment being recreated
     * by the system.
     */
    public static CatalogFragment newInstance(String overviewId) {
        CatalogFragment fragment = new CatalogFragment();
        Bundle args = new Bundle();
        args.putString("overview_identifier", overviewId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();

        // A fragment created without newInstance has no overview id and cannot build anything.
        if (args == null) {
            throw new IllegalArgumentException("No arguments found to create CatalogFragment");
        }
        String overviewIdentifier = args.getString("overview_identifier");

        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        this.rubricPreviewModuleDelegateList = new ArrayList<>();
        this.categoryPreviewModuleDelegateList = new ArrayList<>();
        this.tagSelected = new ArrayList<>();
        this.tags = new HashMap<>();

        // Skipped when data is already set, so the overview is looked up only once per instance.
        if(this.data == null)
            this.setData(overviewIdentifier);

        // Register EventBus subscribing component as an event listener
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        catalogView = (CatalogFragmentView) inflater.inflate(R.layout.catalog_fragment_layout, container, false);
        progressBar = catalogView.findViewById(R.id.general_progress_bar);
        catalogView.setCatalogFragmentViewCallback(catalogFragmentViewCallback);
        // Runs on every layout pass, keeping the empty-result text in step with whether a tag
        // filter is active.
        catalogView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout()
                    {
                        if (tagSelected.size() > 0) {
                            catalogView.updateNoIssueTextView();
                        } else {
                            catalogView.clearNoIssueTextView();
                        }
                    }
                });
        return catalogView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A saved filter is restored before the first build so the rebuilt view hides the same
        // blocks as before.
        if (savedInstanceState != null ) {
            this.tagSelected = savedInstanceState.getStringArrayList("tagSelected");
        }
        else
            this.tagSelected = new ArrayList<>();
        // Hidden again at the start of createViewFromData, so it stays visible while a fetch
        // started by loadFromData is pending.
        progressBar.setVisibility(View.VISIBLE);
        try {
            loadFromData();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ORIENTATION", this.getResources().getConfiguration().orientation);
        // Lets onViewCreated restore the active tag filter after recreation.
        outState.putStringArrayList("tagSelected", (ArrayList<String>) this.tagSelected);
    }

    private void setData(String overviewId)
    {
        // The cast assumes the overview entry for this id is a catalog entry.
        this.data = (CatalogEntry) GenericMagDataHolder.getSharedInstance().getOverviewEntryById(overviewId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        for(RubricPreviewModuleDelegate rubricPreviewModuleDelegate : this.rubricPreviewModuleDelegateList)
        {
            rubricPreviewModuleDelegate.refreshCovers();
        }
        for(CategoryPreviewModuleDelegate categoryPreviewModuleDelegate : this.categoryPreviewModuleDelegateList)
        {
            categoryPreviewModuleDelegate.refreshCovers();
        }
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so the poster is not blocked while each
     * delegate updates its download state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent)
    {
        if(this.aLaUneModuleDelegate != null)
            this.aLaUneModuleDelegate.handleDownloadEvent(issueDownloadEvent);

        for(RubricPreviewModuleDelegate rubricPreviewModuleDelegate : this.rubricPreviewModuleDelegateList)
        {
            rubricPreviewModuleDelegate.handleDownloadEvent(issueDownloadEvent);
        }
        for(CategoryPreviewModuleDelegate categoryPreviewModuleDelegate : this.categoryPreviewModuleDelegateList)
        {
            categoryPreviewModuleDelegate.handleDownloadEvent(issueDownloadEvent);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent) {
        try {
            if (this.aLaUneModuleDelegate != null)
                this.aLaUneModuleDelegate.refreshALaUne();

            // The featured block is refreshed in place, while preview delegates are dropped and
            // recreated by the rebuild below.
            this.rubricPreviewModuleDelegateList.clear();
            this.categoryPreviewModuleDelegateList.clear();

            createViewFromData();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies the same entry rules as createViewFromData without creating views, only to learn
     * which content ids would be displayed and so whether a fetch must come first.
     */
    private void loadFromData() throws JSONException {
        if(!this.rubricPreviewModuleDelegateList.isEmpty())
            this.rubricPreviewModuleDelegateList.clear();
        if(!this.categoryPreviewModuleDelegateList.isEmpty())
            this.categoryPreviewModuleDelegateList.clear();

        this.catalogView.clearView();

        this.tags.clear();
        List<String> displayedContentIds = new ArrayList<>();
        for(int i = 0; i < this.data.entriesOrder.size(); i++) {
            String entryId = this.data.entriesOrder.get(i);
            IssueRubric issueRubric = this.genericMagDataHolder.getRubricById(entryId);
            // A rubric with issues takes precedence; categories and entriesData are consulted only
            // otherwise. subList needs the display range to lie between 0 and the number of
            // content ids.
            if(!issueRubric.isNil() && issueRubric.getIssueCount() > 0) {
                displayedContentIds.addAll(issueRubric.getContentIds().subList(0, issueRubric.getOverviewIssueDisplayRange()));
            } else {
                IssueCategory category=  this.genericMagDataHolder.getCategoryById(entryId);
                if(!category.isNil() && category.getIssueCount() > 0) {
                    displayedContentIds.addAll(category.getContentIds().subList(0, category.getOverviewIssueDisplayRange()));
                } else if(this.data.entriesData != null && this.data.entriesData.has(entryId)) {
                    JSONObject jsonObject = this.data.entriesData.getJSONObject(entryId);
                    String typeName = jsonObject.getString("type");
                    OverviewEntry.EntryType entryType = getEntryTypeByName(typeName);
                    switch (entryType) {
                        case A_LA_UNE:
                            // The featured issue counts only without a tag filter, matching when
                            // createViewFromData shows it.
                            if (tagSelected.size() == 0)
                              displayedContentIds.add(jsonObject.getString("contentId"));
                            break;
                        case RUBRIC_PREVIEW:
                        case CATEGORY_PREVIEW:
                        case RUBRIC_SHORTCUT:
                        case NONE:
                        default:
                            break;
                    }
                }
            }
        }

        // An id is missing once: one already asked for is not asked for again. The fetch receives
        // the full displayed list.
        List<String> missingContentIds = new ArrayList<>();
        for(String contentId : displayedContentIds) {
            if (genericMagDataHolder.getIssueByContentId(contentId).isNil() && requestedContentIds.add(contentId)) {
                missingContentIds.add(contentId);
            }
        }

        // When a fetch is started the view is not built here; the build follows the
        // DataLoadedEvent handled in onDataLoaded.
        if(!missingContentIds.isEmpty()) {
            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(displayedContentIds);
        } else {
            createViewFromData();
        }
    }

    private void createViewFromData() throws JSONException
    {
        // The cast requires this fragment to be hosted inside a FullscreenFragment.
        FullscreenFragment currentSectionFragment = (FullscreenFragment)this.getParentFragment();

        progressBar.setVisibility(View.GONE);
        // An empty or absent catalog color leaves the section color unchanged; otherwise
        // parseColor needs a form such as "#RRGGBB".
        if((this.data.color != null) && !this.data.color.isEmpty())
            currentSectionFragment.setColor(Color.parseColor(this.data.color));

        if(!this.rubricPreviewModuleDelegateList.isEmpty())
            this.rubricPreviewModuleDelegateList.clear();
        if(!this.categoryPreviewModuleDelegateList.isEmpty())
            this.categoryPreviewModuleDelegateList.clear();

        this.catalogView.clearView();

        this.tags.clear();
        Set<String> tagIds = new HashSet<>();

        List<String> displayedContentIds = new ArrayList<>();
        for(int i = 0; i < this.data.entriesOrder.size(); i++) {
            String entryId = this.data.entriesOrder.get(i);
            IssueRubric issueRubric = this.genericMagDataHolder.getRubricById(entryId);

            // Rubric color wins unless it is white, then the catalog color, else white; a white
            // rubric with "#3366CC" gives 0xFF3366CC. Computed before knowing whether the rubric
            // exists.
            int entryColor = Color.WHITE;
            if(issueRubric.getColor() != Color.WHITE)
                entryColor = issueRubric.getColor();
            else if((this.data.color != null) && !this.data.color.isEmpty())
                entryColor = Color.parseColor(this.data.color);

            // Builds a preview entry from the rubric; only its first display-range ids are shown
            // and collected for the fetch check.
            if(!issueRubric.isNil() && issueRubric.getIssueCount() > 0) {
                RubricPreviewEntry rubricPreviewEntry = new RubricPreviewEntry();
                rubricPreviewEntry.entryType = OverviewEntry.EntryType.RUBRIC_PREVIEW;
                rubricPreviewEntry.identifier = issueRubric.getRubricId();
                rubricPreviewEntry.title = issueRubric.getRubricName();
                rubricPreviewEntry.issueCount = issueRubric.getIssueCount();
                rubricPreviewEntry.clearDisplayedContentIds();
                rubricPreviewEntry.addDisplayedContentIds(issueRubric.getContentIds().subList(0, issueRubric.getOverviewIssueDisplayRange()));
                rubricPreviewEntry.color = entryColor;
                rubricPreviewEntry.backgroundColor = issueRubric.getBackgroundColor();
                rubricPreviewEntry.titleFontName = issueRubric.getTitleFontName();
                rubricPreviewEntry.iconUrl = issueRubric.getIconUrl();

                displayedContentIds.addAll(rubricPreviewEntry.getDisplayedContentIds());
                configureRubricPreviewView(rubricPreviewEntry);

                // Filter tags are gathered from rubrics only, so the filter button appears only
                // when a shown rubric has tags.
                if(issueRubric.getTags().size() > 0)
                    tagIds.addAll(issueRubric.getTags());

            } else {
                IssueCategory category = this.genericMagDataHolder.getCategoryById(entryId);

                // Recomputed for categories with the same precedence, overriding the value taken
                // from the rubric lookup.
                if(category.getColor() != Color.WHITE)
                    entryColor = category.getColor();
                else if((this.data.color != null) && !this.data.color.isEmpty())
                    entryColor = Color.parseColor(this.data.color);
                else
                    entryColor = Color.WHITE;

                if(!category.isNil() && category.getIssueCount() > 0) {
                    CategoryPreviewEntry categoryPreviewEntry = new CategoryPreviewEntry();
                    categoryPreviewEntry.entryType = OverviewEntry.EntryType.CATEGORY_PREVIEW;
                    categoryPreviewEntry.identifier = category.getCategoryId();
                    categoryPreviewEntry.title = category.getCategoryName();
                    categoryPreviewEntry.issueCount = category.getIssueCount();
                    categoryPreviewEntry.clearDisplayedContentIds();
                    categoryPreviewEntry.addDisplayedContentIds(category.getContentIds().subList(0, category.getOverviewIssueDisplayRange()));
                    categoryPreviewEntry.color = entryColor;
                    categoryPreviewEntry.backgroundColor = category.getBackgroundColor();
                    categoryPreviewEntry.titleFontName = category.getTitleFontName();
                    categoryPreviewEntry.iconUrl = category.getIconUrl();
                    displayedContentIds.addAll(categoryPreviewEntry.getDisplayedContentIds());
                    configureCategoryPreviewView(categoryPreviewEntry);
                } else if(this.data.entriesData != null && this.data.entriesData.has(entryId)) {
                    JSONObject jsonObject = this.data.entriesData.getJSONObject(entryId);
                    String typeName = jsonObject.getString("type");
                    OverviewEntry.EntryType entryType = getEntryTypeByName(typeName);

                    // getEntryTypeByName only yields A_LA_UNE, RUBRIC_SHORTCUT or NONE, so the
                    // preview cases here never run.
                    switch (entryType) {
                        case A_LA_UNE:
                            if (tagSelected.size() == 0)
                            {
                                ALaUneEntry aLaUneEntry = new ALaUneEntry();
                                // The featured block takes the catalog's color string as is, while
                                // previews use the resolved int.
                                aLaUneEntry.contentId = jsonObject.getString("contentId");
                                aLaUneEntry.color = this.data.color;
                                configureALaUneView(aLaUneEntry);
                                displayedContentIds.add(aLaUneEntry.contentId);
                            }
                            break;
                        case RUBRIC_PREVIEW:
                            break;
                        case CATEGORY_PREVIEW:
                            break;
                        case RUBRIC_SHORTCUT:
                            // Shortcut links are hidden while a tag filter is active, like the
                            // featured block.
                            if (tagSelected.size() == 0)
                            {
                                RubricShortcutEntry rubricShortcutEntry = new RubricShortcutEntry();
                                JSONArray linksJSONArray = jsonObject.optJSONArray("links");
                                // A missing or non-array "links" value gives zero links and an
                                // empty shortcut block.
                                int linksCount = linksJSONArray == null ? 0 : linksJSONArray.length();
                                for (int j = 0; j < linksCount; j++) {
                                  rubricShortcutEntry.addShortcut(linksJSONArray.getString(j));
                                }
                                configureRubricShortcutsView(rubricShortcutEntry);
                            }
                            break;
                        case NONE:
                        default:
                            break;
                    }
                }
            }
        }

        // A trailing spacer is added only when the overview lists more than one entry.
        if(this.data.entriesOrder.size() > 1)
            this.catalogView.addSpaceBetweenViews();

        List<String> missingContentIds = new ArrayList<>();
        for(String contentId : displayedContentIds) {
            if (genericMagDataHolder.getIssueByContentId(contentId).isNil() && requestedContentIds.add(contentId)) {
                missingContentIds.add(contentId);
            }
        }

        // Only issues never asked for are fetched; the progress bar was already hidden at the
        // top.
        if(missingContentIds.isEmpty() ) {
            progressBar.setVisibility(View.GONE);
        }else {
            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(missingContentIds);
        }

        // Tag ids become the tag map shown in the selection dialog; an empty set leaves it empty
        // and skips the filter button.
        this.tags = GenericMagDataHolder.getSharedInstance().getTagsForIds(new ArrayList<>(tagIds));
        if (tags.size() > 0)
        currentSectionFragment.addToolbarButton(R.id.filter_menu_item,R.drawable.ic_filter,this.data.color, new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(@NonNull MenuItem menuItem) {
                openTagSelectionDialog();
                    return true;
            }
        });
    }

    /**
     * Any other name, including "rubricPreview", or a null name maps to NONE.
     */
    private static OverviewEntry.EntryType getEntryTypeByName(String typeName) {
        if(TextUtils.equals(typeName, "aLaUne")) {
            return OverviewEntry.EntryType.A_LA_UNE;
        } else if(TextUtils.equals(typeName, "rubricShortcuts")) {
            return OverviewEntry.EntryType.RUBRIC_SHORTCUT;
        } else {
            return OverviewEntry.EntryType.NONE;
        }
    }

    private void configureALaUneView(ALaUneEntry aLaUneEntry)
    {
        ALaUneView aLaUneView = new ALaUneView(requireContext());
        this.catalogView.addChildView(aLaUneView);

        // Each build replaces the previous delegate, so download events reach only the latest
        // featured view.
        this.aLaUneModuleDelegate = new ALaUneModuleDelegate(requireContext());
        aLaUneModuleDelegate.configureALaUneView(aLaUneEntry, aLaUneView);
    }

    private void configureRubricShortcutsView(RubricShortcutEntry rubricShortcutEntry){
        this.catalogView.addSpaceBetweenViews();
        RubricShortcutsView rubricShortcutsView = new RubricShortcutsView(requireContext());

        // Each shortcut map entry becomes one link, drawn in the catalog's color.
        for(Map.Entry<String,String> entry : rubricShortcutEntry.getAllShortcuts().entrySet()) {
            rubricShortcutsView.addLink(entry.getKey(),entry.getValue(),this.data.color);
        }

        this.catalogView.addChildView(rubricShortcutsView);
        rubricShortcutsView.setRubricShortcutsViewCallback(rubricShortcutsViewCallback);
    }

    private void configureRubricPreviewView(RubricPreviewEntry rubricPreviewEntry)
    {
        this.catalogView.addSpaceBetweenViews();
        RubricPreviewView rubricPreviewView = new RubricPreviewView(requireActivity());
        this.catalogView.addChildView(rubricPreviewView);

        final RubricPreviewModuleDelegate rubricPreviewModuleDelegate = new RubricPreviewModuleDelegate(requireContext());
        // The delegate receives the current filter list object; a new filter creates new delegates
        // through the rebuild.
        rubricPreviewModuleDelegate.setSelectedTag(tagSelected);
        this.rubricPreviewModuleDelegateList.add(rubricPreviewModuleDelegate);

        // Configuration is posted to a later main-thread message, so it runs after the rebuild
        // loop has added every child view.
        this.catalogView.post(() -> rubricPreviewModuleDelegate.configureRubricPreviewView(rubricPreviewEntry, rubricPreviewView, false));
    }

    private void configureCategoryPreviewView(CategoryPreviewEntry categoryPreviewEntry)
    {
        this.catalogView.addSpaceBetweenViews();
        CategoryPreviewView categoryPreviewView = new CategoryPreviewView(requireActivity());
        this.catalogView.addChildView(categoryPreviewView);

        final CategoryPreviewModuleDelegate categoryPreviewModuleDelegate = new CategoryPreviewModuleDelegate(requireContext());
        categoryPreviewModuleDelegate.setSelectedTag(tagSelected);
        this.categoryPreviewModuleDelegateList.add(categoryPreviewModuleDelegate);

        this.catalogView.post(() -> categoryPreviewModuleDelegate.configureCategoryPreviewView(categoryPreviewEntry, categoryPreviewView, false));
    }
    /**
     * Paired with the registration in onCreate so a destroyed fragment receives no more events.
     */
    @Override
    public void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void openTagSelectionDialog() {
        // The dialog is given the tag map and current selection and reports back through
        // onTagsSelected.
        TagSelectionDialogFragment.newInstance(tags, tagSelected,this.data.color)
                .show(getChildFragmentManager(), "tagSelection");
    }

    @Override
    public void onTagsSelected(List<String> selectedTags) {
        // The rebuild goes straight to createViewFromData, which fetches only ids not yet
        // requested.
        this.tagSelected = selectedTags;

        try {
            createViewFromData();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * The color is sent as the decimal of the parsed int, so "#FF0000" becomes "-65536"; without a
     * catalog color no color parameter is added.
     */
    private final RubricShortcutsView.RubricShortcutsViewCallback rubricShortcutsViewCallback = targetContainerId -> {
        UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
        uiAction.addParameter("containerId", targetContainerId);
        if(CatalogFragment.this.data.color != null && !CatalogFragment.this.data.color.isEmpty())
            uiAction.addParameter("color", String.valueOf(Color.parseColor(CatalogFragment.this.data.color)));
        UIActionManager.performUIAction(requireContext(), uiAction);
    };

    private final CatalogFragmentView.CatalogFragmentViewCallback catalogFragmentViewCallback = new CatalogFragmentView.CatalogFragmentViewCallback() {
    };
}
