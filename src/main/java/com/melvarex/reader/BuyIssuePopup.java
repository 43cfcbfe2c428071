/*
 * A dialog fragment that offers to buy an issue. newInstance stores the price in the arguments.
 * onViewCreated writes the price into the button label and places a blurred snapshot of the reader
 * view behind the dialog. A button click calls onBuyIssueButtonClicked and then dismisses the
 * dialog, and onDismiss then calls onDialogDismissed, so one click produces both callbacks in that
 * order. setBuyIssuePopupCallback must be called before any click or dismissal, because until then
 * the weak-reference field is null.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.views.widget.FastBlur;

import java.lang.ref.WeakReference;

public class BuyIssuePopup extends AppCompatDialogFragment {
    private static final String PRICE_TEXT = "price";

    private LinearLayoutCompat buyIssuePopupView;
    /**
     * The callback is held weakly, so this popup does not keep the listener alive. Each use
     * therefore checks get() for null before calling it.
     */
    private WeakReference<BuyIssuePopupCallback> buyIssuePopupCallbackWeakReference;
    private final View.OnClickListener onClickListener = (view) -> {
        if (buyIssuePopupCallbackWeakReference.get() != null)
            buyIssuePopupCallbackWeakReference.get().onBuyIssueButtonClicked();

        dismiss();
    };

    public static BuyIssuePopup newInstance(String price) {
        BuyIssuePopup fragment = new BuyIssuePopup();

        Bundle args = new Bundle();
        args.putString(PRICE_TEXT, price);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is kept in a field so that onViewCreated can find the buy button inside it.
        return buyIssuePopupView = (LinearLayoutCompat) inflater.inflate(R.layout.buy_issue_popup_layout, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Defaults to an empty price when the arguments lack the key. The price is inserted into
        // the R.string.purchase format as the label.
        final String price = requireArguments().getString(PRICE_TEXT, "");

        TextView buyIssueButton = buyIssuePopupView.findViewById(R.id.buy_issue_button);
        buyIssueButton.setOnClickListener(onClickListener);
        buyIssueButton.setText(getString(R.string.purchase, price));

        addBlurredBackground();
    }

    private void addBlurredBackground() {
        // Needs the activity to contain R.id.reader_root_view. The blurred bitmap is added to the
        // activity's content at full size, so it covers the reader beneath the dialog window.
        final Bitmap blurredImage = FastBlur.blur(requireActivity().findViewById(R.id.reader_root_view));

        final AppCompatImageView blurredBackgroundImageView = new AppCompatImageView(requireContext());
        blurredBackgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        blurredBackgroundImageView.setImageDrawable(new BitmapDrawable(getResources(), blurredImage));

        requireActivity().addContentView(blurredBackgroundImageView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBuyIssuePopupCallback(BuyIssuePopupCallback buyIssuePopupCallback) {
        buyIssuePopupCallbackWeakReference = new WeakReference<>(buyIssuePopupCallback);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to come before any content is set on the window, which is why it is
        // done here, before the view is attached. Clearing FLAG_DIM_BEHIND leaves the blurred
        // image visible behind the dialog instead of darkened.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimationFade);

        return dialog;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // Commits with commitAllowingStateLoss, so showing after the activity has saved its state
        // does not throw. Any IllegalStateException raised here is printed and the popup is simply
        // not shown.
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException illegalStateException) {
            illegalStateException.printStackTrace();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        dialog.cancel();

        if (buyIssuePopupCallbackWeakReference.get() != null)
            buyIssuePopupCallbackWeakReference.get().onDialogDismissed();
    }

    public interface BuyIssuePopupCallback {
        void onDialogDismissed();

        void onBuyIssueButtonClicked();
    }

    /**
     * Replaces the arguments with the new price. The label is read only in onViewCreated, so the
     * new price appears the next time the view is created.
     */
    public void setIssuePrice(String price) {
        Bundle args = new Bundle();
        args.putString(PRICE_TEXT, price);
        setArguments(args);
    }

    public boolean isPopupShowing() {
        // True from the committed add in show until the fragment is removed.
        return isAdded();
    }

    public void hidePopup() {
        dismiss();
    }

    /** Over the activity's reader_root_view, blurred. */
    public void showBuyIssuePopup(FragmentActivity activity, View rootView) {
        // Goes through the overridden show, so the same state-loss-tolerant commit and the
        // "buy_issue_popup" tag apply.
        show(activity.getSupportFragmentManager(), "buy_issue_popup");
    }
}
