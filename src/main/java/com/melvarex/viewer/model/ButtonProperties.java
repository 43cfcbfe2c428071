/*
 * Holds a button enrichment's type and its ordered actions, filled by the enrichment parser, which
 * defaults the type to PUSH.
 */
package com.melvarex.viewer.model;

import java.util.ArrayList;
import java.util.List;

public class ButtonProperties {

    public ButtonType buttonType;
    public final List<ButtonAction> buttonActionsList = new ArrayList<>();

    public enum ButtonType {
        PUSH,
        SWITCH
    }

    public static class ButtonAction {
        public Action buttonAction;
        public String slaveId;
        /**
         * 0-based: the parser subtracts one from the file's page number, so an absent page gives
         * 0.
         */
        public int destinationPageNumber;
        public String destinationURL;

        public enum Action {
            ACTIVATION,
            GO_TO_PAGE,
            OPEN_URL,
            OPEN_EMAIL
        }
    }
}
