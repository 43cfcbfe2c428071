/*
 * Maps each billing event to a screen message. Start events put up an indefinite snackbar anchored
 * on the given view. Failure and finish events take that snackbar down and open a one-button
 * dialog titled with the app name. The activity supplies the dialog's strings. One instance should
 * serve one screen, so that a later event can dismiss the snackbar an earlier one showed.
 */
package com.melvarex.actions;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.BillingEvent;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.model.GenericConst;

/**
 * Shows billing events on a screen: a progress message while the server verifies a purchase or
 * restores the rights, then a dialog for a failure or a finished restore.
 */
public class OnBillingEventAction {

    private final FragmentActivity activity;
    /**
     * The indefinite snackbar now on screen, or null. It is kept so that the next event, or the
     * screen, can dismiss it.
     */
    private Snackbar progressMessage;

    public OnBillingEventAction(FragmentActivity activity) {
        this.activity = activity;
    }

    public void handleBillingEvent(BillingEvent billingEvent, View anchor) {
        // The switch has no default, so any event type not listed here shows nothing and leaves a
        // running snackbar in place.
        switch (billingEvent.getBillingEventType()) {
            case VERIFICATION_STARTED:
                showProgressMessage(anchor, R.string.billing_verification_in_progress);
                break;
            case RESTORE_STARTED:
                showProgressMessage(anchor, R.string.billing_restore_in_progress);
                break;
            case PURCHASE_FAILED:
                // Error codes are tested in order: already owned gives its own message, a network
                // error gives the no-network message, and any other code gives the default billing
                // error.
                showMessage(billingEvent.getErrorCode() == GenericConst.BILLING_ERROR_ALREADY_OWNED ? R.string.billing_error_already_owned
                        : billingEvent.getErrorCode() == GenericConst.BILLING_NETWORK_ERROR ? R.string.error_no_network : R.string.billing_error_default);
                break;
            case RESTORE_FINISHED:
                showMessage(R.string.billing_restore_finished);
                break;
            case RESTORE_FAILED:
                showMessage(billingEvent.getErrorCode() == GenericConst.BILLING_NETWORK_ERROR ? R.string.error_no_network : R.string.billing_restore_failed);
                break;
        }
    }

    /**
     * Safe to call repeatedly: clearing the field makes a second call do nothing.
     */
    public void dismissProgressMessageIfAny() {
        if (progressMessage != null) {
            progressMessage.dismiss();
            progressMessage = null;
        }
    }

    private void showProgressMessage(View anchor, int messageResId) {
        // Dismissing first keeps at most one progress snackbar alive. Each new one replaces the
        // last.
        dismissProgressMessageIfAny();
        progressMessage = Snackbar.make(anchor, messageResId, Snackbar.LENGTH_INDEFINITE);
        progressMessage.show();
    }

    private void showMessage(int messageResId) {
        // The progress snackbar goes before the dialog opens, so the outcome never shows under a
        // stale "in progress" bar.
        dismissProgressMessageIfAny();
        new MaterialDialog.MaterialDialogBuilder(activity)
                .withTitle(activity.getString(R.string.app_name))
                .withMessage(activity.getString(messageResId))
                .setPositiveButton(R.string.ok)
                .build().showDialog();
    }
}
