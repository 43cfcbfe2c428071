package com.melvarex.readerpdfproto.model;

/**
 * The older reader's page with its enrichments, the same as the current one.
 */
public class DocumentPage extends com.melvarex.viewer.model.DocumentPage {
}
