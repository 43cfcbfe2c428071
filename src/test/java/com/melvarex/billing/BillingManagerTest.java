package com.melvarex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.TestPayment;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.model.AppParameters;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private static StubServer server;
    private final List<String> results = new CopyOnWriteArrayList<>();
    private BillingManager billingManager;

    private final BillingPurchaseCallback callback = new BillingPurchaseCallback() {
        @Override
        public void onVerificationStarted() {
            results.add("verification");
        }

        @Override
        public void onPurchaseFailure(int code) {
            results.add("failure " + code);
        }

        @Override
        public void onConsumptionFinished(String itemId) {
            results.add("consumed " + itemId);
        }

        @Override
        public void onItemPurchaseSuccess(String itemId, String productId) {
            results.add("bought " + itemId + " " + productId);
        }

        @Override
        public void onSubscribedForAPeriod(PurchasedSubscriptionOffer offer) {
            results.add("subscribed " + offer.getProductId());
        }
    };

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
        System.setProperty(GenericMagDataHolder.SERVER_URL_PROPERTY, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        AppParameters.GOOGLE_BILLING_URL = server.baseUrl() + "purchaseGoogleProduct";
        Settings.Secure.putString(GenericMagDataHolder.getSharedInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        billingManager = new BillingManager(Robolectric.setupActivity(FragmentActivity.class));
        billingManager.setBillingCallback(callback);
        billingManager.startBillingSetup();
    }

    @After
    public void tearDown() {
        TestPayment.set(false);
        System.clearProperty("melvarex.products");
    }

    private void awaitResults(int count) throws InterruptedException {
        for (int i = 0; i < 300 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    @Test
    public void paidPurchaseIsVerifiedByTheServerThenAcknowledged() throws Exception {
        TestPayment.set(true);

        billingManager.purchaseItem("1002", "issue_1002", PurchaseItemType.MANAGED);
        awaitResults(2);

        assertEquals(List.of("verification", "bought 1002 issue_1002"), results);
    }

    @Test
    public void consumableArticleIsConsumedAfterVerification() throws Exception {
        TestPayment.set(true);

        billingManager.purchaseItem("a1", "article_1003_a1", PurchaseItemType.CONSUMABLE);
        awaitResults(2);

        assertEquals(List.of("verification", "consumed a1"), results);
    }

    @Test
    public void purchaseTheServerDoesNotKnowIsRefused() throws Exception {
        File products = File.createTempFile("products", ".json");
        Files.writeString(products.toPath(), "[{\"productId\": \"issue_9999\", \"type\": \"inapp\", \"price\": \"1,00 €\", \"priceMicros\": 1000000, \"title\": \"?\"}]");
        System.setProperty("melvarex.products", products.getPath());
        TestPayment.set(true);

        billingManager.purchaseItem("9999", "issue_9999", PurchaseItemType.MANAGED);
        awaitResults(2);

        assertEquals(List.of("verification", "failure 1"), results);
    }

    @Test
    public void unpaidFlowGrantsNothing() throws Exception {
        billingManager.purchaseItem("1002", "issue_1002", PurchaseItemType.MANAGED);
        awaitResults(1);

        assertTrue(results.isEmpty());
    }
}
