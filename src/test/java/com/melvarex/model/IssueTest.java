/*
 * Checks that an Issue read from JSON with webPreviewDisabled set to 1, written back with
 * parseToJSON and read into a new Issue, still has the flag true.
 */
package com.melvarex.model;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IssueTest {

    @Test
    public void savedCopyKeepsWebPreviewDisabled() throws Exception {
        Issue issue = new Issue();
        // The flag arrives as the number 1, not a JSON boolean.
        issue.fillObjectFromJSON(new JSONObject().put("contentId", "1001").put("webPreviewDisabled", 1));

        Issue savedCopy = new Issue();
        savedCopy.fillObjectFromJSON(issue.parseToJSON());

        assertTrue(savedCopy.webPreviewDisabled);
    }
}
