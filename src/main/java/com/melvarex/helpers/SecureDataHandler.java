package com.melvarex.helpers;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;

/**
 * The app's access rights: which issues the user may read in full.
 */
public class SecureDataHandler {

    private static SecureDataHandler secureDataHandler;

    public static SecureDataHandler getSecureDataHandler() {
        if (secureDataHandler == null) {
            secureDataHandler = new SecureDataHandler();
        }
        return secureDataHandler;
    }

    /**
     * A free app or device opens every issue; otherwise an issue is owned when it is free,
     * liberated, or offered by one of the rubrics.
     */
    public boolean isIssueOwned(Issue issue) {
        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE || issue.isFree || issue.isLiberated) {
            return true;
        }
        for (IssueRubric rubric : GenericMagDataHolder.getSharedInstance().getIssueRubrics()) {
            if (rubric.getOfferedContentIdsList().contains(issue.contentId)) {
                return true;
            }
        }
        return false;
    }
}
