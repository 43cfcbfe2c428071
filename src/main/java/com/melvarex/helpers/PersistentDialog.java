/*
 * Shows a one-button alert as a dialog fragment that the user cannot leave except through its
 * button. Title, message and button label go in the arguments Bundle so they survive recreation.
 * The Runnable cannot go in a Bundle, so newInstance stores it in a field, and on first creation
 * onCreateDialog moves it into DialogDataHolder, a retained child fragment that onCreate either
 * finds or adds. onCreate therefore has to run before onCreateDialog so that the holder field is
 * set. show commits with state loss allowed and reports an IllegalStateException instead of
 * throwing it.
 */
package com.melvarex.helpers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.cerveaupsycho.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PersistentDialog extends AppCompatDialogFragment {

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_POSITIVE_BUTTON_RES_ID = "ARG_POSITIVE_BUTTON_RES_ID";

    /**
     * Lives only in this instance and is gone if the system recreates the fragment, which is why
     * it is handed to the holder.
     */
    private Runnable positiveAction;
    private DialogDataHolder dialogDataHolder;


    public static PersistentDialog newInstance(String title, String message, int positiveButtonResId, Runnable positiveAction){
        Bundle arguments = new Bundle();
        arguments.putString(ARG_TITLE, title);
        arguments.putString(ARG_MESSAGE, message);
        arguments.putInt(ARG_POSITIVE_BUTTON_RES_ID, positiveButtonResId);

        PersistentDialog dialog = new PersistentDialog();

        dialog.setArguments(arguments);


        //set the actions of the dialog
        dialog.positiveAction = positiveAction;

        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //setup dialogDataHolder
        startDialogDataHolder();
    }

    private void startDialogDataHolder() {
        // Looking up by tag first reuses a holder that came back with the child fragment manager,
        // keeping its action instead of replacing it with an empty one.
        dialogDataHolder = (DialogDataHolder) getChildFragmentManager().findFragmentByTag(DialogDataHolder.DIALOG_DATA_HOLDER_TAG);
        if (dialogDataHolder == null){
            dialogDataHolder = new DialogDataHolder();
            // The commit may still be pending when onCreateDialog runs, but that method reads the
            // dialogDataHolder field directly, so it does not need the transaction to have
            // finished.
            getChildFragmentManager()
                    .beginTransaction()
                    .add(dialogDataHolder, DialogDataHolder.DIALOG_DATA_HOLDER_TAG)
                    .commitAllowingStateLoss();
        }

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //if first creation, keep the actions into the dialogDataHolder so they won't be discarded at dialog recreation
        if (savedInstanceState == null){

            // On recreation this branch is skipped, since the field would be null and would wipe
            // the action the holder already kept.
            dialogDataHolder.positiveAction = positiveAction;

            //remove the actions to free their references
            this.positiveAction = null;
        }

        //get arguments
        Bundle arguments = requireArguments();

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(requireContext(), R.style.InfoDialogTheme)
                .setTitle(arguments.getString(ARG_TITLE))
                .setMessage(arguments.getString(ARG_MESSAGE))
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton(getString(arguments.getInt(ARG_POSITIVE_BUTTON_RES_ID)), (dialog, which) -> {

                    //use contents of dialogDataHolder as it doesn't get recreated upon dialog's redrawing
                    if (dialogDataHolder.positiveAction != null) {
                        dialogDataHolder.positiveAction.run();
                    }
                    dialog.dismiss();

                }).create();

        // With setCancelable(false) above, neither outside touches nor cancel calls close the
        // dialog.
        alertDialog.setCanceledOnTouchOutside(false);

        // Returning true consumes every back key event, both press and release; all other keys are
        // passed on.
        alertDialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        //disable phone back control on the dialog
                        return true;
                    } else {
                        return false;
                    }
                }
        );

        return alertDialog;
    }



    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Committing with state loss allowed lets the dialog be added even after the host
            // saved its state.
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add (this, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            //report instead of crashing when the transaction cannot be added
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }


    public static class DialogDataHolder extends Fragment
    {
        public final static String DIALOG_DATA_HOLDER_TAG = "dialog_data_holder_fragment";
        private Runnable positiveAction;


        @Override
        public void onCreate (Bundle savedInstanceState) {
            super.onCreate (savedInstanceState);
            // Retaining keeps this instance and its Runnable across configuration changes; the
            // Runnable is not saved anywhere, so after the process is rebuilt it is null and the
            // button only dismisses.
            setRetainInstance(true);
        }
    }
}
