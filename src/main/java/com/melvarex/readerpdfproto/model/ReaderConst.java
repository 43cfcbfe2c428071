package com.melvarex.readerpdfproto.model;

/**
 * Resources the older reader hands to its views, set by the activity.
 */
public class ReaderConst {

    public static int TEXT_CLOSE_RES_ID;
}
