/*
 * Runs a loopback HTTP server on a free port whose handler blocks on a latch until tearDown, so
 * every request is accepted but never answered. call builds a WebserviceProxy aimed at that server
 * and wires in a callback that records a blocked request and counts network errors. One test
 * stores a last-call uptime that lies ahead of the clock and expects the call not to be blocked.
 * The other test idles the main looper repeatedly until the hung request ends in exactly one
 * network error.
 */
package com.melvarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Calls to a server that takes the connection and never answers. */
@RunWith(RobolectricTestRunner.class)
public class WebserviceProxyTest {

    /**
     * The handler waits on this latch, and only tearDown counts it down, so no request gets an
     * answer while a test runs.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer silentServer;
    private String url;
    /**
     * Set by the callback; the network-error test reads networkErrors only after idling the main
     * looper, so callbacks posted there have run.
     */
    private boolean blocked;
    private int networkErrors;

    private final WebserviceProxy.WebserviceProxyCallback callback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(WebserviceProxy.WebserviceResult result) {
        }

        @Override
        public void onServiceError(WebserviceProxy.WebserviceResult result) {
        }

        @Override
        public void onNetworkError(WebserviceProxy.WebserviceResult result) {
            networkErrors++;
        }

        @Override
        public void onRequestBlocked() {
            blocked = true;
        }
    };

    @Before
    public void setUp() throws Exception {
        // A device has one; Robolectric leaves it unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        silentServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        silentServer.createContext("/", exchange -> {
            try {
                // Holds the handler thread so the client's connection stays open with no response
                // sent.
                release.await();
            } catch (InterruptedException e) {
                // ends the answer
            }
            // Once released, closes the exchange without having sent any response headers.
            exchange.close();
        });
        silentServer.start();
        // The same name begins the preference key that the reboot test writes.
        url = "http://127.0.0.1:" + silentServer.getAddress().getPort() + "/fetchApplicationData";
    }

    @After
    public void tearDown() {
        // Counting down before stopping lets any handler still waiting return instead of staying
        // blocked.
        release.countDown();
        silentServer.stop(0);
    }

    private void call(boolean applyDelay) {
        new WebserviceProxy.WebserviceProxyBuilder(GenericMagDataHolder.getSharedInstance(), url)
                .applyDelayBetweenCalls(applyDelay)
                .responseCallback(callback)
                .build()
                .callWebservice();
    }

    @Test
    public void aLastCallMadeBeforeARebootDoesNotHoldTheNextOne() {
        // Uptimes restart from zero at a reboot: the stored one is then ahead of the clock.
        GenericMagDataHolder.getSharedInstance().getSharedPreferences("system_prefs", Context.MODE_PRIVATE).edit()
                .putLong("fetchApplicationData.bin_last_call", SystemClock.elapsedRealtime() + 3_600_000).commit();
        // The stored value is 3,600,000 ms (one hour) past the current elapsedRealtime, so with
        // the delay applied the call must still go out and onRequestBlocked must not run.
        call(true);
        assertFalse(blocked);
    }

    @Test
    public void aServerThatNeverAnswersEndsInANetworkError() throws Exception {
        call(false);
        // Polls at most 400 times 50 ms, about 20 seconds, idling the main looper each turn so
        // posted callbacks run, and stops at the first network error.
        for (int i = 0; i < 400 && networkErrors == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting 1 rather than any positive count also checks that the hang is reported once.
        assertEquals(1, networkErrors);
    }
}
