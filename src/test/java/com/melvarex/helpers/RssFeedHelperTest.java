/*
 * Robolectric tests for RssFeedHelper: they load a feed from a stub server, first from the network
 * and then from its cache, and parse XML snippets directly to check item fields and dates. Each
 * test registers the instance on the default EventBus, and every RssFeedLoadedEvent is recorded,
 * along with whether it arrived off the main thread. awaitNetworkEvent turns the main looper while
 * it waits for a network event, so work that the helper posts back to the main thread can
 * complete.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.model.RssFeedItem;
import com.melvarex.model.RssFeedItem.AccessPermission;
import com.melvarex.model.RssFeedItem.FeedItemType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RssFeedHelperTest {

    /**
     * One static server is shared by every test in the class; it starts once before the class and
     * stops after it.
     */
    private static StubServer server;
    /**
     * Copy-on-write lists, because the subscriber may run on whatever thread posts the event while
     * the test thread reads the list.
     */
    private final List<RssFeedLoadedEvent> events = new CopyOnWriteArrayList<>();
    private final List<RssFeedLoadedEvent> offMainThread = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onRssFeedLoaded(RssFeedLoadedEvent event) {
        events.add(event);
        // With default POSTING delivery, this handler runs on the thread that posted the event, so
        // this records events posted from a background thread.
        if (Looper.myLooper() != Looper.getMainLooper()) offMainThread.add(event);
    }

    private void awaitNetworkEvent() throws InterruptedException {
        // allMatch is true on an empty list, so the wait also goes on before any event arrives; it
        // ends at the first event not from the cache, or after 1000 rounds of 50 ms, about 50
        // seconds.
        for (int i = 0; i < 1000 && events.stream().allMatch(RssFeedLoadedEvent::isFromCache); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs whatever the final event posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsTheFeedThenServesItFromItsCache() throws Exception {
        String url = server.baseUrl() + "rss/news.xml";
        RssFeedHelper helper = new RssFeedHelper(GenericMagDataHolder.getSharedInstance());
        // Items' category elements become their tags, as the Neurosciences tag asserted below
        // shows.
        helper.setRssTagName("category");
        helper.loadRssFeed(url);
        awaitNetworkEvent();

        RssFeedLoadedEvent loaded = events.get(events.size() - 1);
        assertEquals(url, loaded.getRssFeedUrl());
        assertTrue(loaded.isDataChanged());
        List<RssFeedItem> items = helper.getRssArticleList();
        assertEquals(3, items.size());
        RssFeedItem article = items.get(0);
        assertEquals("art-1", article.getRssItemId());
        assertEquals(FeedItemType.WEB, article.rssFeedItemType);
        assertEquals(List.of("Neurosciences"), article.getTagsList());
        assertEquals(server.baseUrl() + "img/banner.png", article.imageLink);
        assertEquals(3, article.commentsCount);
        // The publish date is compared as epoch milliseconds in UTC.
        assertEquals(Instant.parse("2024-03-05T08:00:00Z").toEpochMilli(), article.publishedOn);
        assertEquals(AccessPermission.ALL_SUBSCRIBERS, items.get(1).accessPermission);
        RssFeedItem podcast = items.get(2);
        assertEquals(FeedItemType.AUDIO, podcast.rssFeedItemType);
        assertEquals(server.baseUrl() + "podcast/episode-1.mp3", podcast.mediaUrl);
        assertEquals(server.baseUrl() + "covers/1003.png", podcast.imageLink);
        assertEquals(3000, podcast.duration);
        // The list is refilled, and its change announced, on the main thread that reads it.
        assertTrue(offMainThread.isEmpty());

        // A second screen reads the dump first, then finds the network copy unchanged.
        events.clear();
        // A new helper on the same shared data holder finds the copy left by the first load.
        RssFeedHelper again = new RssFeedHelper(GenericMagDataHolder.getSharedInstance());
        again.setRssTagName("category");
        again.loadRssFeed(url);
        awaitNetworkEvent();
        assertTrue(events.get(0).isFromCache());
        assertEquals(items, again.getRssArticleList());
        // The network copy matches the cached one, so the last event reports no change.
        assertEquals(false, events.get(events.size() - 1).isDataChanged());
    }

    @Test
    public void movedFeedIsCachedAndReportedUnderItsOwnUrl() throws Exception {
        com.sun.net.httpserver.HttpServer mover = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        mover.createContext("/", exchange -> {
            // The mover only redirects: every request gets a 302 pointing to the stub server's
            // feed.
            exchange.getResponseHeaders().add("Location", server.baseUrl() + "rss/news.xml");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        mover.start();
        // As a move from http to https, which the connection does not follow itself.
        java.net.HttpURLConnection.setFollowRedirects(false);
        try {
            String url = "http://127.0.0.1:" + mover.getAddress().getPort() + "/news.xml";
            new RssFeedHelper(GenericMagDataHolder.getSharedInstance()).loadRssFeed(url);
            awaitNetworkEvent();
            // The event carries the URL that was asked for, not the one the 302 pointed to.
            assertEquals(url, events.get(events.size() - 1).getRssFeedUrl());

            events.clear();
            RssFeedHelper again = new RssFeedHelper(GenericMagDataHolder.getSharedInstance());
            again.loadRssFeed(url);
            awaitNetworkEvent();
            // Loading the same URL again is served from the cache first, with the three items of
            // the moved feed.
            assertTrue(events.get(0).isFromCache());
            assertEquals(3, again.getRssArticleList().size());
        } finally {
            java.net.HttpURLConnection.setFollowRedirects(true);
            mover.stop(0);
        }
    }

    private static List<RssFeedItem> parse(String items) throws Exception {
        RssFeedHelper helper = new RssFeedHelper(GenericMagDataHolder.getSharedInstance());
        helper.setRssTagName("category");
        // Item snippets are wrapped in a minimal rss/channel document and given to parseFeed as
        // UTF-8 bytes, with no network involved.
        String xml = "<rss><channel><title>Feed</title>" + items + "</channel></rss>";
        return helper.parseFeed(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsBothDateShapesWithTheirOffsets() throws Exception {
        List<RssFeedItem> items = parse("<item><pubDate>Sun, 14 Jun 2020 12:00:00 +0200</pubDate></item>"
                + "<item><pubDate>2020-04-06T09:33:00+01:00</pubDate></item>"
                + "<item><pubDate>2020-04-06T09:33:00-05:00</pubDate></item>");
        // The RFC 822 form with +0200 gives 12:00 minus 2 hours, 10:00 UTC.
        assertEquals(Instant.parse("2020-06-14T10:00:00Z").toEpochMilli(), items.get(0).publishedOn);
        // The ISO form keeps its offset: 09:33 at +01:00 is 08:33 UTC, and 09:33 at -05:00 is
        // 14:33 UTC.
        assertEquals(Instant.parse("2020-04-06T08:33:00Z").toEpochMilli(), items.get(1).publishedOn);
        assertEquals(Instant.parse("2020-04-06T14:33:00Z").toEpochMilli(), items.get(2).publishedOn);
    }

    @Test
    public void itemFieldsDoNotCarryOverAndUnknownAccessIsRefused() throws Exception {
        List<RssFeedItem> items = parse("<item><guid>a</guid><type>AUDIO</type><category>x</category><category>y</category>"
                + "<accessPermission>storeSubscribers</accessPermission><commentsCount></commentsCount>"
                + "<enclosure url=\"http://127.0.0.1/a.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><guid>b</guid><accessPermission>premium</accessPermission></item>");
        assertEquals(FeedItemType.AUDIO, items.get(0).rssFeedItemType);
        assertEquals(List.of("x", "y"), items.get(0).getTagsList());
        assertEquals(AccessPermission.STORE_SUBSCRIBERS, items.get(0).accessPermission);
        assertEquals(0, items.get(0).commentsCount);
        assertEquals("http://127.0.0.1/a.mp3", items.get(0).mediaUrl);
        // The second item sets none of the first item's type, categories or enclosure, so it gets
        // the defaults: WEB, no tags and an empty media URL.
        assertEquals(FeedItemType.WEB, items.get(1).rssFeedItemType);
        assertTrue(items.get(1).getTagsList().isEmpty());
        assertEquals("", items.get(1).mediaUrl);
        // An access value outside the known set, here premium, gives null instead of a permission.
        assertNull(items.get(1).accessPermission);
    }

    @Test
    public void enclosuresWithAnEndTagGiveTheirUrls() throws Exception {
        List<RssFeedItem> items = parse("<item><enclosure url=\"http://127.0.0.1/a.jpg\" type=\"image/jpeg\"></enclosure>"
                + "<enclosure url=\"http://127.0.0.1/a.mp3\" type=\"audio/mpeg\"></enclosure></item>");
        // Each enclosure is sorted by its MIME type: image/jpeg goes to imageLink and audio/mpeg
        // to mediaUrl.
        assertEquals("http://127.0.0.1/a.jpg", items.get(0).imageLink);
        assertEquals("http://127.0.0.1/a.mp3", items.get(0).mediaUrl);
    }
}
