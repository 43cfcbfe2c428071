/*
 * Robolectric tests check, one branch at a time, the rule by which SecureDataHandler.isIssueOwned
 * opens an issue. setUp clears the handler singleton and adds two rubrics and issue 1002 to the
 * shared GenericMagDataHolder, and the handler reads its rubrics and offers from there. Each test
 * first checks that an issue is closed, then grants one kind of access and checks that it opens,
 * and where there is a way to revoke the access, checks that it closes again. tearDown resets the
 * two static free flags, because they would otherwise carry over to later tests.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.StoreSubscription;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The access rule's branches, on a rubric r1 (issues 1002 and its supplement's parent) and r2 (1004). */
@RunWith(RobolectricTestRunner.class)
public class SecureDataHandlerTest {

    private GenericMagDataHolder holder;
    private Issue issue;

    /**
     * Nulls the static singleton, so the next getSecureDataHandler call gets a new handler; the
     * persistence test relies on this to read back what was saved.
     */
    static void forgetSecureDataHandler() throws Exception {
        Field field = SecureDataHandler.class.getDeclaredField("secureDataHandler");
        field.setAccessible(true);
        field.set(null, null);
    }

    private static Issue issue(String json) throws Exception {
        Issue issue = new Issue();
        issue.fillObjectFromJSON(new JSONObject(json));
        return issue;
    }

    private SecureDataHandler handler() {
        return SecureDataHandler.getSecureDataHandler();
    }

    @Before
    public void setUp() throws Exception {
        forgetSecureDataHandler();
        holder = GenericMagDataHolder.getSharedInstance();
        IssueRubric r1 = new IssueRubric("r1");
        // Issue 1003 is listed as offered in r1, which is why it opens without a purchase; 1004 is
        // only in r2.
        r1.fillObjectFromJSON(new JSONObject("{\"issues\":[\"1002\",\"1003\"],\"offeredIssues\":[\"1003\"]}"));
        IssueRubric r2 = new IssueRubric("r2");
        r2.fillObjectFromJSON(new JSONObject("{\"issues\":[\"1004\"]}"));
        holder.addIssueRubric(r1);
        holder.addIssueRubric(r2);
        // Issue 1002 is published on 2024-02-05, the date the publisher periods below are checked
        // against, and it can be bought under its current or its legacy product id.
        issue = issue("{\"contentId\":\"1002\",\"publicationDate\":\"2024-02-05\",\"productType\":\"non-consumable\","
                + "\"productId\":\"issue_1002\",\"legacyProductIds\":[\"old_issue_1002\"]}");
        holder.addIssue(issue);
    }

    @After
    public void tearDown() {
        AppParameters.IS_APPLICATION_FREE = false;
        AppParameters.IS_FREE_DEVICE = false;
    }

    @Test
    public void freeAppOrDeviceOpensEverything() {
        // The baseline is closed, so each flag below is shown to open the issue on its own.
        assertFalse(handler().isIssueOwned(issue));
        AppParameters.IS_APPLICATION_FREE = true;
        assertTrue(handler().isIssueOwned(issue));
        AppParameters.IS_APPLICATION_FREE = false;
        AppParameters.IS_FREE_DEVICE = true;
        assertTrue(handler().isIssueOwned(issue));
    }

    @Test
    public void freeLiberatedAndOfferedIssuesAreOpen() throws Exception {
        assertTrue(handler().isIssueOwned(issue("{\"contentId\":\"2001\",\"productType\":\"free\"}")));
        assertTrue(handler().isIssueOwned(issue("{\"contentId\":\"2002\",\"productId\":\"p\",\"isLiberated\":true}")));
        assertTrue(handler().isIssueOwned(issue("{\"contentId\":\"1003\",\"productId\":\"issue_1003\"}")));
        assertFalse(handler().isIssueOwned(issue("{\"contentId\":\"1004\",\"productId\":\"issue_1004\"}")));
    }

    @Test
    public void purchasedProductOrLegacyProductOrConsumedItemOpensTheIssue() throws Exception {
        // Only the legacy id is bought, and the issue still opens.
        handler().addPurchasedProductIds(Collections.singletonList("old_issue_1002"));
        assertTrue(handler().isIssueOwned(issue));
        Issue consumable = issue("{\"contentId\":\"1004\",\"productType\":\"consumable\",\"productId\":\"issue_1004\"}");
        // A consumable issue opens only by its content id passed to addPurchasedItemId, not by a
        // product purchase.
        assertFalse(handler().isIssueOwned(consumable));
        handler().addPurchasedItemId("1004");
        assertTrue(handler().isIssueOwned(consumable));
        // Saved encrypted, read back by a new handler.
        forgetSecureDataHandler();
        assertTrue(handler().isIssueOwned(issue));
        assertTrue(handler().isIssueOwned(consumable));
    }

    @Test
    public void aValidStoreSubscriptionOpensTheIssuesOfItsRubrics() throws Exception {
        StoreSubscription.StoreSubscriptionOffer offer = new StoreSubscription.StoreSubscriptionOffer();
        offer.fillObjectFromJSON(new JSONObject("{\"productId\":\"sub_monthly\",\"periodicity\":\"m1\",\"rubrics\":[\"r2\"]}"));
        holder.addStoreSubscriptionOffer(offer);
        Issue other = issue("{\"contentId\":\"1004\",\"productId\":\"issue_1004\"}");
        String today = LocalDate.now().toString();

        handler().addPurchasedSubscriptionOffer(new PurchasedSubscriptionOffer.Builder("sub_monthly")
                .withStartDate("2020-01-01").withEndDate(LocalDate.now().minusDays(1).toString()).build());
        assertFalse(handler().hasActiveStoreSubscription());
        assertFalse(handler().isIssueOwned(other));

        handler().addPurchasedSubscriptionOffer(new PurchasedSubscriptionOffer.Builder("sub_monthly")
                .withStartDate(today).withEndDate(today).build());
        assertTrue(handler().hasActiveStoreSubscription());
        assertTrue(handler().isIssueOwned(other));
        // The offer covers rubric r2 only, so 1004 opens while 1002, which is in r1, stays closed.
        assertFalse(handler().isIssueOwned(issue));
    }

    @Test
    public void aConnectedPublisherSubscriptionOpensItsIssuesAndPeriods() throws Exception {
        // The list form opens the content ids it is given.
        handler().setConnectedToEditorSubscription(Collections.singletonList("1002"));
        assertTrue(handler().isIssueOwned(issue));

        // The period form opens only issues of the listed rubrics published within the period:
        // January 2024 excludes 1002, published in February, while a year-long period that
        // includes r1, in any order in the list, opens it.
        handler().setConnectedToEditorSubscription("2024-01-01", "2024-01-31", Collections.singletonList("r1"));
        assertFalse(handler().isIssueOwned(issue));
        handler().setConnectedToEditorSubscription("2024-01-01", "2024-12-31", Arrays.asList("r2", "r1"));
        assertTrue(handler().isIssueOwned(issue));

        handler().setDisconnectedFromEditorSubscription();
        assertFalse(handler().isIssueOwned(issue));
    }

    @Test
    public void aSignedInCorporateAccountOpensItsContents() {
        CorporateData.CorporateAccount account = new CorporateData.CorporateAccount();
        account.setCorporateCredentials("bibliotheque", "biblio1");
        // The corporate account opens only the content ids it is signed in with, and signing out
        // closes them again.
        handler().signInCorporateAccount(account, Collections.singletonList("1002"));
        assertTrue(handler().isIssueOwned(issue));
        handler().signOutCorporateAccounts();
        assertFalse(handler().isIssueOwned(issue));
    }

    @Test
    public void aSupplementFollowsItsParent() throws Exception {
        // A supplement with no product of its own opens exactly when its parent, 1002, is owned.
        Issue supplement = issue("{\"contentId\":\"1005\",\"productType\":\"none\",\"isSupplement\":true,\"parentContentId\":\"1002\"}");
        assertFalse(handler().isIssueOwned(supplement));
        handler().addPurchasedProductIds(Collections.singletonList("issue_1002"));
        assertTrue(handler().isIssueOwned(supplement));
    }
}
