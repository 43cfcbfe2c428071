/*
 * Tests buying an issue and subscribing, each reached through a deep link, with the TestPayment
 * flag deciding whether a payment goes through. setUp nulls SecureDataHandler's static instance by
 * reflection and sets the flag to false. tearDown sets it back to false, and tests turn it on only
 * just before the click that pays. withText finds a shown view by exact text in the topmost window
 * that has it, so each step waits on what the screen shows.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.TestPayment;
import com.melvarex.AppHost;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.cerveaupsycho.MainActivity;
import com.melvarex.helpers.SecureDataHandler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Buying and subscribing from the screens the app opens: the details button, the store subscription and restore links. */
@RunWith(RobolectricTestRunner.class)
public class AccessJobsTest {

    @Before
    public void setUp() throws Exception {
        Field field = SecureDataHandler.class.getDeclaredField("secureDataHandler");
        field.setAccessible(true);
        // Sets the private static field secureDataHandler to null through reflection.
        field.set(null, null);
        TestPayment.set(false);
    }

    @After
    public void tearDown() {
        TestPayment.set(false);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Bounded at 1000 rounds of AppHost.run(10) between checks.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) AppHost.run(10);
        return condition.getAsBoolean();
    }

    /** The shown view with this text, in the topmost window that has one. */
    static View withText(String text) {
        List<View> windows = AppHost.windows();
        // Topmost window first, so a dialog's text wins over the same text behind it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = withText(windows.get(i), text);
            if (view != null) return view;
        }
        return null;
    }

    private static View withText(View view, String text) {
        // A view that is not shown is skipped along with its whole subtree.
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        // For a view that is not a ViewGroup the loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theDetailsButtonShowsThePriceAndAPaidPurchaseTurnsItToDownload() throws Exception {
        MainActivity activity = AppHost.launch("mozzo://open_issue_view?contentId=1002").get();
        Intent[] details = new Intent[1];
        assertTrue(waitFor(() -> {
            // One intent is popped per round and only the details one is kept, so any other intent
            // is dropped.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(IssueDetailsActivity.class.getName())) details[0] = intent;
            return details[0] != null;
        }));
        Robolectric.buildActivity(IssueDetailsActivity.class, details[0]).setup();
        // The button shows the price once the product's information has loaded.
        assertTrue(waitFor(() -> withText("Acheter 4,99 €") != null));

        TestPayment.set(true);
        withText("Acheter 4,99 €").performClick();
        // With the payment flag on, the buy tap must turn the button into the download label.
        assertTrue(waitFor(() -> withText("Télécharger") != null));
    }

    @Test
    public void theStoreSubscriptionLinkListsTheOffersSubscribesThenShowsTheOwnedOne() throws Exception {
        MainActivity activity = AppHost.launch("mozzo://open_store_subscription_view").get();
        assertTrue(waitFor(() -> withText("Abonnement mensuel : 3,99 €") != null));

        TestPayment.set(true);
        withText("S'abonner").performClick();
        // After subscribing, the page must show the running subscription.
        assertTrue(waitFor(() -> withText("Abonnement en cours") != null));

        // Running the store subscription action again now opens the owned-subscription fragment.
        UIActionManager.performUIAction(activity, new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION));
        AppHost.run(100);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("store_subscription_owned_fragment") != null);
    }

    @Test
    public void theRestoreLinkShowsItsResult() throws Exception {
        AppHost.launch("mozzo://restore_purchases");
        // Only the result message shown is checked.
        assertTrue(waitFor(() -> withText("Vos achats ont été restaurés.") != null));
    }
}
