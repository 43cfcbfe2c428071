/*
 * Builds and shows a Material alert dialog from values gathered by the nested builder, which hands
 * its title, message, button labels and actions to the dialog's final fields when build() is
 * called. showDialog creates a new AlertDialog on each call, always adds a positive button, and
 * adds a negative button only when its resource id is nonzero. Each button runs its action, if one
 * was given, and then dismisses. Cancelling, as opposed to pressing a button, notifies an optional
 * callback that is held only weakly, so the caller must keep its own reference for the
 * notification to arrive.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.melvarex.cerveaupsycho.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;

public class MaterialDialog extends ContextWrapper {

    public interface MaterialDialogCallback {
        void onDialogCancelledCallback();
    }

    /**
     * Weak so the dialog does not keep the listener alive; until setMaterialDialogCallback is
     * called it points at nothing and cancels notify no one.
     */
    private WeakReference<MaterialDialogCallback> materialDialogCallbackWeakReference;
    private final String title;
    private final String message;
    private final int positiveButtonTitleResId;
    private final Runnable positiveAction;
    private final int negativeButtonTitleResId;
    private final Runnable negativeAction;

    /**
     * Button clicks call dismiss, which does not fire this listener, so it only reacts to a cancel
     * such as a back press or a touch outside.
     */
    private final DialogInterface.OnCancelListener onCancelListener = dialog -> {
        if (materialDialogCallbackWeakReference.get() != null) {
            materialDialogCallbackWeakReference.get().onDialogCancelledCallback();
        }
    };

    public void setMaterialDialogCallback(MaterialDialogCallback materialDialogCallback) {
        materialDialogCallbackWeakReference = new WeakReference<>(materialDialogCallback);
    }

    private MaterialDialog(MaterialDialogBuilder materialDialogBuilder) {
        super(materialDialogBuilder.context);

        this.title = materialDialogBuilder.title;
        this.message = materialDialogBuilder.message;
        this.positiveButtonTitleResId = materialDialogBuilder.positiveButtonTitleResId;
        this.positiveAction = materialDialogBuilder.positiveAction;
        this.negativeButtonTitleResId = materialDialogBuilder.negativeButtonTitleResId;
        this.negativeAction = materialDialogBuilder.negativeAction;


        // An empty reference instead of null lets onCancelListener call get() without first
        // checking the reference itself.
        materialDialogCallbackWeakReference = new WeakReference<>(null);
    }


    public void showDialog() {

        // The builder must have set a positive title id; left at its default of 0, getString
        // cannot resolve it and fails.
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getBaseContext(), R.style.InfoDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(getString(this.positiveButtonTitleResId), (dialog, which) -> {
                    if(this.positiveAction != null) {
                        this.positiveAction.run();
                    }

                    dialog.dismiss();
                });

        // 0 means no negative button, because the int field stays 0 when neither setNegativeButton
        // overload was called.
        if (this.negativeButtonTitleResId != 0){
            alertDialogBuilder
                    .setNegativeButton(getString(this.negativeButtonTitleResId), (dialog, which) -> {
                        if(this.negativeAction != null) {
                            this.negativeAction.run();
                        }

                        dialog.dismiss();
                    });
        }

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnCancelListener(onCancelListener);

        alertDialog.show();
    }


    public static class MaterialDialogBuilder {
        private final Context context;
        private String title;
        private String message;
        private int positiveButtonTitleResId;
        private Runnable positiveAction;
        private int negativeButtonTitleResId;
        private Runnable negativeAction;


        public MaterialDialogBuilder(Context context) {
            this.context = context;
        }

        public MaterialDialogBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

        public MaterialDialogBuilder withMessage(String message) {
            this.message = message;
            return this;
        }

        public MaterialDialogBuilder setPositiveButton(int positiveButtonTitleResId, Runnable positiveAction) {
            this.positiveButtonTitleResId = positiveButtonTitleResId;
            this.positiveAction = positiveAction;
            return this;
        }

        /**
         * Leaves positiveAction unchanged, so unless the other overload set it the button only
         * dismisses.
         */
        public MaterialDialogBuilder setPositiveButton(int positiveButtonTitleResId){
            this.positiveButtonTitleResId = positiveButtonTitleResId;
            return this;
        }

        public MaterialDialogBuilder setNegativeButton(int negativeButtonTitleResId, Runnable negativeAction) {
            this.negativeButtonTitleResId = negativeButtonTitleResId;
            this.negativeAction = negativeAction;
            return this;
        }

        public MaterialDialogBuilder setNegativeButton(int negativeButtonTitleResId) {
            this.negativeButtonTitleResId = negativeButtonTitleResId;
            //no action because dialog only has to be dismissed
            return this;
        }

        /**
         * Each call returns a separate dialog; later changes to this builder do not affect dialogs
         * already built.
         */
        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
