/*
 * Keeps one featured view in step with the issue it points to. configureALaUneView stores the
 * entry and the view, installs the tap callback and calls refreshALaUne. refreshALaUne looks the
 * issue up by the entry's contentId in the shared data holder and binds a newly built adapter to
 * the view. A tap opens that issue, passing the entry's color when one is set, and
 * handleDownloadEvent forwards only events for that issue to the cover layer. configureALaUneView
 * must run before any tap, because the callback reads aLaUneEntry.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.TextUtils;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.TriangleViewBinder;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.Issue;
import com.melvarex.views.overview.ALaUneView;

public class ALaUneModuleDelegate extends ContextWrapper
{
    final private GenericMagDataHolder genericMagDataHolder;

    private Issue aLaUneIssue;
    private ALaUneEntry aLaUneEntry;
    private ALaUneView aLaUneView;

    private ALaUneView.ALaUneViewAdapter aLaUneViewAdapter;

    public ALaUneModuleDelegate(Context base)
    {
        super(base);

        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // Starting with an empty Issue keeps aLaUneIssue non-null before the first refresh, so
        // handleDownloadEvent can read its contentId.
        this.aLaUneIssue = new Issue();
    }

    /**
     * The callback reads aLaUneIssue when the tap happens, so after a refresh it opens the issue
     * found most recently.
     */
    private final ALaUneView.ALaUneViewCallback aLaUneViewCallback = () ->
    {
        UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        uiAction.addParameter("contentId", aLaUneIssue.contentId);

        if (aLaUneEntry.color != null && aLaUneEntry.color.isEmpty() == false)
        {
            // Color.parseColor throws IllegalArgumentException on text it cannot parse; for
            // example, "#FF0000" gives 0xFFFF0000, which is sent as the decimal string "-65536".
            int colorInt = Color.parseColor(aLaUneEntry.color);
            String colorString = String.valueOf(colorInt);

            uiAction.addParameter("color", colorString);
        }

        UIActionManager.performUIAction(getBaseContext(), uiAction);
    };

    public void configureALaUneView(ALaUneEntry aLaUneEntry, ALaUneView aLaUneView)
    {
        this.aLaUneEntry = aLaUneEntry;
        this.aLaUneView = aLaUneView;

        this.aLaUneView.setALaUneViewCallback(aLaUneViewCallback);

        refreshALaUne();
    }

    public void refreshALaUne()
    {
        // The issue is looked up again on each refresh, so a changed holder entry shows up here.
        aLaUneIssue = genericMagDataHolder.getIssueByContentId(aLaUneEntry.contentId);

        aLaUneViewAdapter = new ALaUneView.ALaUneViewAdapter();
        aLaUneViewAdapter.rubricName = aLaUneEntry.title;
        // The HD cover is the main image and the standard cover is its placeholder.
        aLaUneViewAdapter.coverUrl = aLaUneIssue.coverHDURL;
        aLaUneViewAdapter.placeHolderUrl = aLaUneIssue.coverURL;
        aLaUneViewAdapter.coverSpareUrl = aLaUneIssue.coverHDSpareURL;
        aLaUneViewAdapter.coverTimestamp = aLaUneIssue.coverTimestamp;

        aLaUneViewAdapter.coverLayerViewAdapter = new IssueBinderVisitor(aLaUneIssue).getAdapterForCoverLayerView();

        aLaUneViewAdapter.color = aLaUneEntry.color;

        TriangleViewBinder triangleViewBinder = new TriangleViewBinder();
        aLaUneViewAdapter.triangleViewAdapter = triangleViewBinder.getTriangleViewAdapterForIssue(aLaUneIssue);

        // The entry's color overrides whatever triangle color TriangleViewBinder chose; with no
        // color, the binder's value stays.
        if (aLaUneEntry.color != null && aLaUneEntry.color.isEmpty() == false)
        {
            aLaUneViewAdapter.triangleViewAdapter.triangleColor = Color.parseColor(aLaUneEntry.color);
        }

        aLaUneViewAdapter.coverName = aLaUneIssue.issueName;

        aLaUneViewAdapter.accessibilityDescription = getString(R.string.access_a_la_une_description,
                aLaUneEntry.title, aLaUneIssue.issueName);

        aLaUneView.bindAdapterToView(aLaUneViewAdapter);
    }

    public void handleDownloadEvent(IssueDownloadEvent issueDownloadEvent)
    {
        // TextUtils.equals treats two nulls as equal, so a null event id matches an issue whose
        // contentId is also null.
        if (TextUtils.equals(issueDownloadEvent.getIssueContentId(), aLaUneIssue.contentId) == false)
        {
            return;
        }

        DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(issueDownloadEvent);
        downloadEventVisitor.visit(aLaUneView.getCoverLayerView());

        // Only the stored adapter is replaced here; the view itself was already updated through
        // the visitor, and the new adapter is used on the next bind.
        aLaUneViewAdapter.coverLayerViewAdapter = new IssueBinderVisitor(aLaUneIssue).getAdapterForCoverLayerView();
    }
}
