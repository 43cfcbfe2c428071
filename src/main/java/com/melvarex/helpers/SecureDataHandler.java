package com.melvarex.helpers;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;

/**
 * The user's access rights to the app's contents.
 */
public class SecureDataHandler {

    private static SecureDataHandler secureDataHandler;

    public static synchronized SecureDataHandler getSecureDataHandler() {
        if (secureDataHandler == null) {
            secureDataHandler = new SecureDataHandler();
        }
        return secureDataHandler;
    }

    /**
     * A free app or device opens every issue. Otherwise an issue is owned when it is free,
     * liberated, or offered by its rubric.
     */
    public boolean isIssueOwned(Issue issue) {
        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE) {
            return true;
        }
        return issue.isFree || issue.isLiberated || GenericMagDataHolder.getSharedInstance()
                .getRubricForContentId(issue.contentId).getOfferedContentIdsList().contains(issue.contentId);
    }
}
