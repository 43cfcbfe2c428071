/*
 * Checks how SearchResult reads one issue's search hits from JSON: the content id, the page
 * numbers in the order given, list equality used to skip a later hit for the same issue, and a
 * JSONException when pages is absent.
 */
package com.melvarex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchResultTest {

    /**
     * Parse errors from the string or from fillObjectFromJSON reach the caller as JSONException.
     */
    private static SearchResult result(String json) throws JSONException {
        SearchResult searchResult = new SearchResult();
        searchResult.fillObjectFromJSON(new JSONObject(json));
        return searchResult;
    }

    @Test
    public void aResultIsOneIssueWithItsPagesAndALaterPageAddsNoDuplicate() throws Exception {
        SearchResult first = result("{\"contentId\":\"1001\",\"contentName\":\"N1\",\"pages\":[{\"page\":7,\"context\":\"…\"},{\"page\":2}]}");
        assertEquals("1001", first.getContentId());
        assertEquals(List.of(7, 2), first.getPagesNumberList());
        List<SearchResult> results = new ArrayList<>(List.of(first));
        SearchResult again = result("{\"contentId\":\"1001\",\"pages\":[{\"page\":7}]}");
        // The later result has the same contentId but fewer pages and no name, yet contains finds
        // it equal to the first, so nothing is added.
        if (!results.contains(again)) results.add(again);
        assertEquals(1, results.size());
        // Without a pages array, fillObjectFromJSON throws.
        assertThrows(JSONException.class, () -> result("{\"contentId\":\"1002\"}"));
    }
}
