/*
 * Each test resets the rights singleton, sets a device id, and points the billing URLs at a local
 * server started once per class. It also makes TestPayment pay and starts billing setup on a fresh
 * BillingManager. Tests buy through the manager, poll the main looper until a callback lands, then
 * check ownership through SecureDataHandler. Callbacks feed failures and restored, which are the
 * conditions the waits watch.
 */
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
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.StoreSubscription;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Purchases through the store stand-in (made to pay by TestPayment), verified by the server stand-in. The callbacks
 * record rights in SecureDataHandler as WorkerFragment's do.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    /**
     * The server is static and shared by all tests of the class, started on port 0 before the
     * first test and stopped after the last.
     */
    private static StubServer server;
    private BillingManager billingManager;
    /**
     * This collects error codes from both the purchase and restore callbacks. Tests wait on it
     * becoming non-empty so that a failure ends a wait early.
     */
    private final List<Integer> failures = new ArrayList<>();
    /**
     * Only onRestorePurchasesFinished sets this flag. The restore test waits on it.
     */
    private boolean restored;

    private final BillingPurchaseCallback purchaseCallback = new BillingPurchaseCallback() {
        public void onVerificationStarted() {
        }

        public void onPurchaseFailure(int errorCode) {
            failures.add(errorCode);
        }

        public void onConsumptionFinished(String itemId) {
            SecureDataHandler.getSecureDataHandler().addPurchasedItemId(itemId);
        }

        public void onItemPurchaseSuccess(String itemId, String productId) {
            SecureDataHandler.getSecureDataHandler().addPurchasedProductIds(Collections.singletonList(productId));
        }

        public void onSubscribedForAPeriod(PurchasedSubscriptionOffer offer) {
            SecureDataHandler.getSecureDataHandler().addPurchasedSubscriptionOffer(offer);
        }
    };

    private final RestorePurchaseCallback restoreCallback = new RestorePurchaseCallback() {
        public void onRestorePurchasesFinished(List<PurchasedSubscriptionOffer> offers, List<String> productIds) {
            SecureDataHandler.getSecureDataHandler().addPurchasedProductIds(productIds);
            restored = true;
        }

        public void onRestorePurchasesFailed(int errorCode) {
            failures.add(errorCode);
        }
    };

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * This nulls the private static singleton field, so the next getSecureDataHandler call does
     * not reuse the instance and rights from an earlier test.
     */
    private static void forgetSecureDataHandler() throws Exception {
        Field field = SecureDataHandler.class.getDeclaredField("secureDataHandler");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        forgetSecureDataHandler();
        // A device has one; Robolectric's has none.
        Settings.Secure.putString(GenericMagDataHolder.getSharedInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // AppParameters is static, so the server's endpoints are set again in each test before the
        // manager is created.
        AppParameters.GOOGLE_BILLING_URL = server.baseUrl() + "purchaseGoogleProduct";
        AppParameters.GOOGLE_PURCHASE_RESTORE_URL = server.baseUrl() + "restorePurchases";
        // Every test starts with paying purchase flows. The unpaid test switches this off itself,
        // and tearDown switches it off after each test.
        TestPayment.set(true);
        billingManager = new BillingManager(Robolectric.setupActivity(FragmentActivity.class));
        billingManager.setBillingCallback(purchaseCallback);
        billingManager.setRestorePurchaseCallback(restoreCallback);
        // Setup runs asynchronously. Only the subscription test waits for isBillingReady; the item
        // purchases are issued right away.
        billingManager.startBillingSetup();
    }

    @After
    public void tearDown() {
        TestPayment.set(false);
        // This drops the product-list override that the refused-purchase test sets, so later tests
        // use the default products.
        System.clearProperty("melvarex.products");
    }

    /**
     * Builds an Issue from JSON holding only the content and product ids the tests check ownership
     * by.
     */
    private static Issue issue(String contentId, String productId) throws Exception {
        Issue issue = new Issue();
        issue.fillObjectFromJSON(new JSONObject().put("contentId", contentId).put("productId", productId));
        return issue;
    }

    /**
     * Polls up to 500 times, each time draining the main looper and sleeping 20 ms, so about 10
     * seconds at most. It returns quietly on timeout and leaves the assertions that follow to
     * report the outcome.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aPaidPurchaseVerifiedByTheServerUnlocksTheIssue() throws Exception {
        Issue issue = issue("1002", "issue_1002");
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));

        billingManager.purchaseItem("1002", "issue_1002", PurchaseItemType.MANAGED);
        // The wait also ends on a failure, so a refused purchase does not wait out the full time.
        waitFor(() -> SecureDataHandler.getSecureDataHandler().isIssueOwned(issue) || !failures.isEmpty());

        assertTrue(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));
        assertEquals(Collections.emptyList(), failures);
        // Acknowledged: the store now reports it owned.
        List<String> owned = new ArrayList<>();
        BillingInventoryCallback inventory = new BillingInventoryCallback() {
            public void onQueryInventoryForManagedItemsFinished(List<String> productIds) {
                owned.addAll(productIds);
            }

            public void onQueryInventoryForSubscriptionsFinished(List<String> productIds) {
            }
        };
        billingManager.setBillingInventoryCallback(inventory);
        // After acknowledgment the store must list exactly this product among managed purchases.
        billingManager.queryManagedPurchasesFromCache();
        waitFor(() -> !owned.isEmpty());
        assertEquals(Collections.singletonList("issue_1002"), owned);
    }

    @Test
    public void aPurchaseTheServerRefusesLeavesTheIssueLocked() throws Exception {
        // The store sells a product the server doesn't know.
        JSONArray products = new JSONArray(new String(Files.readAllBytes(new File("stubs/server/data/products.json").toPath()), StandardCharsets.UTF_8));
        // This adds issue_9999 to the store's product list. The server does not know the product,
        // so verification fails.
        products.put(new JSONObject("{\"productId\":\"issue_9999\",\"type\":\"inapp\",\"price\":\"1,99 €\",\"priceMicros\":1990000,\"currency\":\"EUR\",\"title\":\"?\"}"));
        File productsFile = File.createTempFile("products", ".json");
        Files.write(productsFile.toPath(), products.toString().getBytes(StandardCharsets.UTF_8));
        // The property points at the temporary file with the extended list, and tearDown clears
        // it.
        System.setProperty("melvarex.products", productsFile.getPath());
        Issue issue = issue("9999", "issue_9999");

        billingManager.purchaseItem("9999", "issue_9999", PurchaseItemType.MANAGED);
        waitFor(() -> !failures.isEmpty());

        // The test expects exactly one failure callback, with error code 1.
        assertEquals(Collections.singletonList(1), failures);
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));
    }

    @Test
    public void anUnpaidFlowGrantsNothing() throws Exception {
        TestPayment.set(false);
        Issue issue = issue("1002", "issue_1002");

        billingManager.purchaseItem("1002", "issue_1002", PurchaseItemType.MANAGED);
        // Nothing is expected to arrive here, so the loop runs a fixed 25 rounds of about 20 ms
        // instead of waiting on a condition. A cancelled flow must produce neither rights nor a
        // failure callback.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));
        assertEquals(Collections.emptyList(), failures);
    }

    @Test
    public void aStoreSubscriptionVerifiedByTheServerOpensTheIssuesOfItsRubrics() throws Exception {
        StoreSubscription.StoreSubscriptionOffer offer = new StoreSubscription.StoreSubscriptionOffer();
        // The offer covers rubric r1, and rubric r1 lists issue 1002. So subscribing to
        // sub_monthly must make issue 1002 owned even though the issue itself is never bought.
        offer.fillObjectFromJSON(new JSONObject("{\"productId\":\"sub_monthly\",\"periodicity\":\"m1\",\"rubrics\":[\"r1\"]}"));
        GenericMagDataHolder.getSharedInstance().addStoreSubscriptionOffer(offer);
        IssueRubric rubric = new IssueRubric("r1");
        rubric.fillObjectFromJSON(new JSONObject("{\"issues\":[\"1002\"]}"));
        GenericMagDataHolder.getSharedInstance().addIssueRubric(rubric);
        Issue issue = issue("1002", "issue_1002");
        // Unlike the item tests, this one waits for setup to finish before purchasing the
        // subscription.
        waitFor(billingManager::isBillingReady);

        billingManager.purchaseSubscription("sub_monthly");
        waitFor(() -> SecureDataHandler.getSecureDataHandler().hasActiveStoreSubscription() || !failures.isEmpty());

        assertTrue(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));
        // The subscription offer recorded from the purchase reports auto-renewal.
        assertTrue(SecureDataHandler.getSecureDataHandler().getPurchasedSubscriptionOfferByProductId("sub_monthly").isAutoRenewing());
    }

    @Test
    public void restoredPurchasesUnlockTheirIssuesAgain() throws Exception {
        Issue issue = issue("1004", "issue_1004");
        // The issue is bought as a consumable, and the test waits until it is owned before
        // simulating the reinstall.
        billingManager.purchaseItem("1004", "issue_1004", PurchaseItemType.CONSUMABLE);
        waitFor(() -> SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));
        // A new install: the rights saved on the device are gone, the store's history stays.
        new File(GenericMagDataHolder.getSharedInstance().getFilesDir(), "secure_data_dump").delete();
        forgetSecureDataHandler();
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));

        // The purchase history comes back through restoreCallback, which records the product ids
        // and sets restored.
        billingManager.queryPurchaseHistory();
        waitFor(() -> restored || !failures.isEmpty());

        assertTrue(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));
    }
}
