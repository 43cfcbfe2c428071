/*
 * Shows one interstitial as a full-screen dialog that cannot be cancelled, whose content is an
 * InterstitialView built from the InterstitialData in the fragment's arguments. onCreateView
 * registers the view with InterstitialManager and wires its listeners. Closing, or tapping an
 * image that has a link, resets the manager before dismissing; a tap also opens the link and
 * reports the click. Across recreation the fragment saves and restores the view's timers through
 * the manager's stored InterstitialState, not through the Bundle.
 */
package com.melvarex.reader.ad;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.reader.ReaderEventsManager;

public class ReaderInterstitialFragment extends AppCompatDialogFragment {

    private static final String ARG_INTERSTITIAL_DATA = "interstitial_data";

    public static ReaderInterstitialFragment newInstance(InterstitialData data) {
        ReaderInterstitialFragment fragment = new ReaderInterstitialFragment();
        Bundle args = new Bundle();
        // The data travels as a Parcelable argument, so a recreated fragment rebuilds it from its
        // arguments, without the cached image.
        args.putParcelable(ARG_INTERSTITIAL_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        // Because the dialog is not cancelable, back presses and outside taps leave it open; only
        // the view's close paths dismiss it.
        setCancelable(false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the view state
        InterstitialView v = InterstitialManager.getInstance().getCurrentInterstitialView();
        if (v != null) {
            v.saveState();
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restore the view state
        InterstitialView v = InterstitialManager.getInstance().getCurrentInterstitialView();
        if (v != null) {
            // Runs after onCreateView, so any saved state is applied to the new view again once
            // its hierarchy state is restored.
            v.restoreState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        InterstitialData data = requireArguments().getParcelable(ARG_INTERSTITIAL_DATA);
        // The restoreState call just below overrides the countdown and progress that init set,
        // whenever the manager still holds a saved state.
        InterstitialView view = new InterstitialView(requireContext(), data);
        // restore the view state
        view.restoreState();

        // save the current view
        InterstitialManager.getInstance().setCurrentInterstitialView(view);
        //when view is dismissed, reset current view
        view.setDismissListener(() -> {
            // Resetting first clears the saved state and the displayed flag, so the next
            // interstitial can show and does not inherit these timers; dismiss runs only while the
            // fragment is still added.
            InterstitialManager.getInstance().resetCurrentInterstitialView();
            if (isAdded())
                dismiss();
        });

        view.setInterstitialClickListener((interstitialName, url) -> {
            // Taps on an interstitial without a link do nothing, and the dialog stays open.
            if (url != null && !url.isEmpty()) {
                InterstitialManager.getInstance().resetCurrentInterstitialView();
                if (isAdded())
                    dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                // Reports the interstitial's name, not its link, to the events manager.
                ReaderEventsManager.getReaderEventsManager().interstitialClicked(interstitialName);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Returning the existing dialog keeps a single Dialog for the fragment if this is called
        // again.
        if (getDialog() != null) {
            return getDialog(); // Return existing dialog if already created
        }

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Apply animation
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        // A transparent window background leaves the view's own translucent black as the only
        // backdrop.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        // Full screen
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return dialog;
    }
}
