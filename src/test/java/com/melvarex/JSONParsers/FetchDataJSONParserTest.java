/*
 * Parses the app's data file after two changes: an unknown reader background colour, and a
 * replaced xmlFiles list for the news overview entry. It checks that the colour falls back to
 * white, that no RSS feed entry is built while the web links entry still is, and that one RSS feed
 * remains.
 */
package com.melvarex.JSONParsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.OverviewEntry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FetchDataJSONParserTest {

    @Test
    public void unknownReaderColourAndNewsEntryWithoutFeedLeaveTheRestParsed() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/app.json")), StandardCharsets.UTF_8));
        data.getJSONObject("params").put("readerBackgroundColor", "sepia");
        data.getJSONObject("display").getJSONObject("overview").getJSONObject("news").put("xmlFiles", new JSONArray().put(""));

        FetchDataJSONParser.parseJson(data, false);

        // The parser writes into static AppParameters and the shared GenericMagDataHolder, so
        // these assertions read global state rather than a return value.
        assertEquals(Color.WHITE, AppParameters.READER_BACKGROUND_COLOR);
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        assertTrue(holder.getOverviewEntries().stream().noneMatch(entry -> entry.entryType == OverviewEntry.EntryType.RSS_FEED));
        assertTrue(holder.getOverviewEntries().stream().anyMatch(entry -> entry.entryType == OverviewEntry.EntryType.WEB_LINKS));
        assertEquals(1, holder.getRssFeeds().size());
    }
}
