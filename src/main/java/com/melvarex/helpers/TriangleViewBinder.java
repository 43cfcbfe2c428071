package com.melvarex.helpers;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.model.Issue;
import com.melvarex.views.cover.TriangleView;

/**
 * Builds the corner triangle of a cover: the colour of the issue's rubric (transparent for an issue
 * in no rubric).
 */
public class TriangleViewBinder {

    public TriangleView.TriangleViewAdapter getTriangleViewAdapterForIssue(Issue issue) {
        TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
        triangleViewAdapter.triangleColor = GenericMagDataHolder.getSharedInstance().getRubricForContentId(issue.contentId).getColor();
        return triangleViewAdapter;
    }
}
