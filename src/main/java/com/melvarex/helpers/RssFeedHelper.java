/*
 * Keeps one RSS feed's items in a list that is filled first from an encrypted dump on external
 * storage and then from the network through a shared Volley queue. loadRssFeed reads and parses
 * the dump on a background task, swaps the list on the main thread, then calls launchRssRequest,
 * whose handler rewrites the dump and re-parses only when the body changed. Each stage posts an
 * RssFeedLoadedEvent on EventBus so listeners can re-read getRssArticleList. The
 * operationInProgress flag spans both stages, and parsing is one pass of an XmlPullParser that
 * gathers fields until each item's end tag.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.os.HandlerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.InputStreamRequest;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssFeedHelper extends ContextWrapper {

    /**
     * Dump file names are this pattern filled with the MD5 of the feed URL, so each feed URL has
     * its own cached file.
     */
    private static final String RSS_DUMP_FILE_FORMAT = "rss_dump_file_%s";

    /**
     * Handed to callers by getRssArticleList; it is only cleared and refilled inside main-thread
     * posts, so the same instance stays valid and main-thread readers see whole updates.
     */
    private final List<RssFeedItem> rssFeedItemList;

    /**
     * Element whose text is collected as an item tag; while it is null, equalsIgnoreCase never
     * matches and items get no tags.
     */
    private String rssTagName;

    /**
     * Set when a load starts and cleared only when the network stage ends with a response or a
     * non-redirect error; calls made meanwhile return without doing anything.
     */
    private boolean operationInProgress;

    public RssFeedHelper(Context base) {
        super(base);
        rssFeedItemList = new ArrayList<>();
    }

    public void setRssTagName(String rssTagName) {
        this.rssTagName = rssTagName;
    }

    public List<RssFeedItem> getRssArticleList() {
        return rssFeedItemList;
    }

    /**
     * One call can post two events: (url, true, false) after the dump when its items differ from
     * the current list, then one from the network stage. The network request only starts after the
     * list swap, so cached items reach listeners before fresh ones.
     */
    public void loadRssFeed(String rssFeedUrl) {
        if (operationInProgress) {
            return;
        }

        operationInProgress = true;
        String dumpFileName = getFeedDumpFileTitle(rssFeedUrl);

        Utils.executeTask(() -> {
            String savedDumpRssFeed = GenericFileUtils.readEncryptedFileFromExternalStorage(AppParameters.OFFLINE_FILES_PATH, dumpFileName);
            List<RssFeedItem> rssItemList = new ArrayList<>();
            // A missing or empty dump gives an empty list, which still replaces a non-empty
            // current list and posts the cached event.
            if (!Utils.isEmptyString(savedDumpRssFeed)) {
                // getBytes uses the platform default charset, matching the new String(response)
                // used when the dump is written.
                rssItemList.addAll(parseRssFeed(savedDumpRssFeed.getBytes()));
            }
            HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                if (!rssFeedItemList.equals(rssItemList)) {
                    if (!rssFeedItemList.isEmpty()) {
                        rssFeedItemList.clear();
                    }
                    rssFeedItemList.addAll(rssItemList);
                    EventBus.getDefault().post(new RssFeedLoadedEvent(rssFeedUrl, true, false));
                }
                // The feed URL is passed twice: the first names the dump and events, the second is
                // the address fetched, which redirects replace.
                launchRssRequest(rssFeedUrl, rssFeedUrl, savedDumpRssFeed);
            });
        });
    }

    private String getFeedDumpFileTitle(String rssFeedUrl) {
        return String.format(RSS_DUMP_FILE_FORMAT, Utils.md5(rssFeedUrl));
    }

    private void launchRssRequest(String rssFeedUrl, String requestUrl, String savedDumpRssFeed) {
        String dumpFileName = getFeedDumpFileTitle(rssFeedUrl);
        // Runs off the main thread. The body is decoded with the platform default charset. The
        // dump is rewritten and the items re-parsed only when the SHA-1 of the new body differs
        // from the cached text. The shared list and the flag are then updated on the main thread.
        // A changed feed posts (url, false, true); an unchanged one posts (url, false, false).
        InputStreamRequest inputStreamRequest = new InputStreamRequest(requestUrl, response -> Utils.executeTask(() -> {
            String data = new String(response);
            boolean dataChanged = !TextUtils.equals(Utils.sha1(savedDumpRssFeed), Utils.sha1(data));
            List<RssFeedItem> rssItemList = new ArrayList<>();
            if (dataChanged) {
                // The body is saved before parsing, so even a body that parses to no items is
                // cached and parsed again on the next load.
                GenericFileUtils.saveEncryptedDataInExternalStorage(AppParameters.OFFLINE_FILES_PATH, dumpFileName, data);
                rssItemList.addAll(parseRssFeed(response));
            }
            HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                operationInProgress = false;
                if (dataChanged) {
                    if (!rssFeedItemList.isEmpty()) {
                        rssFeedItemList.clear();
                    }
                    rssFeedItemList.addAll(rssItemList);
                    EventBus.getDefault().post(new RssFeedLoadedEvent(rssFeedUrl, false, true));
                } else {
                    EventBus.getDefault().post(new RssFeedLoadedEvent(rssFeedUrl, false, false));
                }
            });
        }), error -> {
            // 301 and 302 are followed by re-issuing the request to the Location header, and the
            // in-progress flag stays set. Its dump and events stay under the feed's own URL. Any
            // other error clears the flag and posts (url, false, false).
            NetworkResponse networkResponse = error.networkResponse;
            if ((networkResponse != null) && ((networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_PERM) || (networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_TEMP))) {
                // The recursive call keeps savedDumpRssFeed, so the redirected body is still
                // compared with the cached text; each redirect adds a new request to the queue.
                launchRssRequest(rssFeedUrl, networkResponse.headers.get("Location"), savedDumpRssFeed);
            } else {
                operationInProgress = false;
                EventBus.getDefault().post(new RssFeedLoadedEvent(rssFeedUrl, false, false));
            }
        });
        // 10000 ms initial timeout, one retry, backoff multiplier 1.0 so the retry waits the same
        // 10000 ms.
        inputStreamRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // Tagging by feed URL, redirects included, lets the queue cancel every request of this
        // feed with one cancelAll call.
        inputStreamRequest.setTag(rssFeedUrl);
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(inputStreamRequest);
    }

    /**
     * On IOException or XmlPullParserException the error goes to analytics and an empty list is
     * returned, so callers see a failed parse as a feed with no items.
     */
    private List<RssFeedItem> parseRssFeed(byte[] response) {
        List<RssFeedItem> rssFeedItemList;
        try (InputStream in = new ByteArrayInputStream(response)) {
            rssFeedItemList = parseFeed(in);
        } catch (IOException | XmlPullParserException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            rssFeedItemList = new ArrayList<>();
        }
        return rssFeedItemList;
    }

    /**
     * Walks parser events once, keeping the latest TEXT chunk and assigning it to a field when the
     * matching end tag arrives; fields carry over until an item end tag copies them into a new
     * RssFeedItem and resets them. Parser and IO errors reach the caller, and the given stream is
     * closed before a normal return.
     */
    @SuppressWarnings({"TypeMayBeWeakened", "AccessToStaticFieldLockedOnInstance"})
    public List<RssFeedItem> parseFeed(InputStream inputStream) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        factory.setNamespaceAware(false);
        parser.setInput(inputStream, null);

        // True between the image start and end tags, so title and link there are skipped and url
        // becomes the image link.
        boolean isParsingImage = false;

        List<RssFeedItem> feedItems = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        long publishedOn = 0;
        String articleLink = "";
        String articleFreeLink = "";
        String articlePaidLink = "";
        String title = "";
        String subtitle = "";
        String author = "";
        String authorDescription = "";
        String description = "";
        int commentsCount = 0;
        String commentsUrl = "";
        String imageLink = "";
        String mediaUrl = "";
        String duration = "";
        String accessPermission = "";
        String id = "";
        String type = "";
        // Latest text chunk; reset to "" after each end tag, so an element with no text yields ""
        // instead of the previous element's text.
        String text = "";
        // Attributes are only readable on the start tag, so the enclosure's are kept until its end.
        String enclosureType = "";
        String enclosureUrl = "";

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName returns null on TEXT events, so name is only dereferenced in the tag
            // branches.
            String name = parser.getName();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("image")) {
                        isParsingImage = true;
                    } else if (name.equalsIgnoreCase("enclosure")) {
                        enclosureType = parser.getAttributeValue("", "type");
                        enclosureUrl = parser.getAttributeValue("", "url");
                    }
                    break;
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    if (name.equalsIgnoreCase("guid")) {
                        id = text.trim();
                    } else if (name.equalsIgnoreCase("type")) {
                        type = text.trim();
                    } else if (name.equalsIgnoreCase(rssTagName)) {
                        tags.add(text.trim());
                    } else if (name.equalsIgnoreCase("title")) {
                        //we do not handle <image><title> here.
                        if (!isParsingImage) {
                            title = text.trim();
                        }
                    } else if (name.equalsIgnoreCase("subtitle")) {
                        subtitle = text.trim();
                    } else if (name.equalsIgnoreCase("author")) {
                        author = text.trim();
                    } else if (name.equalsIgnoreCase("authorDescription")) {
                        authorDescription = text.trim();
                    } else if (name.equalsIgnoreCase("link")) {
                        //we do not handle <image><link> here.
                        if (!isParsingImage) {
                            articleLink = text.trim();
                        }
                    } else if (name.equalsIgnoreCase("link_free")) {
                        articleFreeLink = text.trim();
                    } else if (name.equalsIgnoreCase("link_paid")) {
                        articlePaidLink = text.trim();
                    } else if (name.equalsIgnoreCase("description")) {
                        description = text.trim();
                    } else if (name.equalsIgnoreCase("commentsCount")) {
                        // Prefixing "0" turns empty text into 0 and keeps digits intact: ""
                        // becomes "0" = 0, "12" becomes "012" = 12.
                        commentsCount = Integer.parseInt("0" + text.trim());
                    } else if (name.equalsIgnoreCase("comments")) {
                        commentsUrl = text.trim();
                    } else if (name.equalsIgnoreCase("accessPermission")) {
                        accessPermission = text.trim();
                    } else if (name.equalsIgnoreCase("duration")) {
                        duration = text.trim();
                    } else if (name.equalsIgnoreCase("pubDate")) {
                        // An item without pubDate keeps 0; a date neither format accepts yields
                        // the current time.
                        publishedOn = convertRssDateToTimestamp(text.trim());
                    } else if (isParsingImage && name.equalsIgnoreCase("url")) {
                        imageLink = text.trim();
                    } else if (name.equalsIgnoreCase("image")) {
                        isParsingImage = false;
                    }
                    // Images and audio media are read from <enclosure url="..." type="..."/>
                    else if (name.equalsIgnoreCase("enclosure")) {
                        if (!Utils.isEmptyString(enclosureType)) {
                            enclosureType = enclosureType.trim();
                            // Matched by substring, so "image/jpeg" sets the image link and
                            // "audio/mpeg" the media URL; other types change nothing. An enclosure
                            // image and an image url in the same item share imageLink, so the
                            // later one wins.
                            if (enclosureType.contains("image")) {
                                imageLink = enclosureUrl.trim();
                            } else if (enclosureType.contains("audio")) {
                                mediaUrl = enclosureUrl.trim();
                            }
                        }
                    } else if (name.equalsIgnoreCase("item")) {
                        // Tags are copied into the item's own list, so clearing tags below leaves
                        // the item's list intact.
                        RssFeedItem rssFeedItem = new RssFeedItem(id);
                        rssFeedItem.rssFeedItemType = RssFeedItem.FeedItemType.fromString(type);
                        rssFeedItem.getTagsList().addAll(tags);
                        rssFeedItem.title = title;
                        rssFeedItem.subtitle = subtitle;
                        rssFeedItem.author = author;
                        rssFeedItem.authorDescription = authorDescription;
                        rssFeedItem.description = description;
                        rssFeedItem.commentsCount = commentsCount;
                        rssFeedItem.commentsURL = commentsUrl;
                        rssFeedItem.imageLink = imageLink;
                        rssFeedItem.publishedOn = publishedOn;
                        rssFeedItem.articleLink = articleLink;
                        rssFeedItem.articleFreeLink = articleFreeLink;
                        rssFeedItem.articlePaidLink = articlePaidLink;
                        rssFeedItem.mediaUrl = mediaUrl;
                        rssFeedItem.duration = Utils.hourStringToMilliSeconds(duration);
                        rssFeedItem.accessPermission = RssFeedItem.AccessPermission.fromString(accessPermission);
                        feedItems.add(rssFeedItem);

                        tags.clear();
                        publishedOn = 0;
                        author = "";
                        authorDescription = "";
                        id = "";
                        type = "";
                        title = "";
                        subtitle = "";
                        imageLink = "";
                        articleLink = "";
                        articleFreeLink = "";
                        articlePaidLink = "";
                        mediaUrl = "";
                        duration = "";
                        accessPermission = "";
                        description = "";
                        commentsCount = 0;
                        commentsUrl = "";

                    }
                    text = "";
                    break;
            }

            eventType = parser.next();
        }

        inputStream.close();

        return feedItems;
    }

    /**
     * Returns epoch milliseconds. RSS_DATE_FORMAT_1 is tried, then RSS_DATE_FORMAT_2, both with
     * the US locale so English day and month names parse on any device; if both fail, parsedDate
     * keeps the Date made on entry and the current time is returned.
     */
    private long convertRssDateToTimestamp(String date) {
    /*fallback*/
        Date parsedDate = new Date();

        //Sun, 14 Jun 2020 12:00:00 +0000
        SimpleDateFormat format = new SimpleDateFormat(GenericConst.RSS_DATE_FORMAT_1, Locale.US);
        try {
            parsedDate = format.parse(date);
        } catch (ParseException e) {
            Log.d("RSS Date Format ERROR", e.getMessage());
            //2020-04-06T09:33:00+01:00
            format = new SimpleDateFormat(GenericConst.RSS_DATE_FORMAT_2, Locale.US);
            try {
                parsedDate = format.parse(date);
            } catch (ParseException ex) {
                Log.d("RSS Date Format ERROR", ex.getMessage());
            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsedDate);

        return calendar.getTimeInMillis();
    }

}
