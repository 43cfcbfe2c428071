/*
 * A home-page module that lists associated applications in the order addAssociatedApplication
 * appends them.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

public class AssociatedApplicationsEntry extends OverviewEntry {

    private final List<AssociatedApplication> associatedApplications = new ArrayList<>();

    public void addAssociatedApplication(AssociatedApplication associatedApplication) {
        associatedApplications.add(associatedApplication);
    }

    public List<AssociatedApplication> getAssociatedApplications() {
        // Returns the live list rather than a copy, so callers see later additions.
        return associatedApplications;
    }
}
