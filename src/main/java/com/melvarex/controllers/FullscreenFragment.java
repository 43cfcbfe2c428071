/*
 * Wraps another fragment in a full-screen dialog under a toolbar. The caller builds it with
 * newInstance, sets the child and title with setChildFragment before showing it, and may colour it
 * or add toolbar buttons. The title and window animation live in the arguments bundle and survive
 * recreation; the child and colour are plain fields. onCreateDialog applies the animation, and
 * onCreateView builds the toolbar and applies a colour set early. onViewCreated places the child
 * in its container, and onStart stretches the window to the whole screen.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.Utils;

/**
 * A full screen dialog with a toolbar (title, close button, buttons of the child) holding one child
 * fragment, through the child fragment manager: the child's parent fragment is this one.
 */
public class FullscreenFragment extends DialogFragment {

    /**
     * Argument keys: the animation style is read in onCreateDialog and the title in onCreateView.
     */
    private static final String ARG_WINDOW_ANIMATION = "window_animation_style";
    private static final String ARG_TITLE = "title";

    /**
     * This is held only in memory, so it is null after a recreation. The child then comes back
     * through the child fragment manager instead.
     */
    private Fragment childFragment;
    private Toolbar toolbar;
    /**
     * It stays null until setColor is called. Keeping it lets a colour set before the toolbar
     * exists be applied in onCreateView.
     */
    private Integer color;

    public FullscreenFragment() {
        // An empty bundle from the start lets newInstance and setChildFragment write into
        // requireArguments without creating one first.
        setArguments(new Bundle());
    }

    /** windowAnimationStyle: a style of window animations, or -1 for none. */
    public static FullscreenFragment newInstance(int windowAnimationStyle) {
        FullscreenFragment fullscreenFragment = new FullscreenFragment();
        // requireArguments succeeds here because the constructor already set a bundle. Passing -1
        // keeps the theme's own animations.
        fullscreenFragment.requireArguments().putInt(ARG_WINDOW_ANIMATION, windowAnimationStyle);
        return fullscreenFragment;
    }

    /** Call before show. */
    public void setChildFragment(Fragment childFragment, String title) {
        this.childFragment = childFragment;
        // The title is stored in the arguments rather than a field, so it survives recreation; the
        // child reference does not.
        requireArguments().putString(ARG_TITLE, title);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set here, before onCreateDialog builds the dialog that uses it.
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // This defaults to -1 when the key was never written, for example when the constructor was
        // called directly instead of newInstance.
        int windowAnimationStyle = requireArguments().getInt(ARG_WINDOW_ANIMATION, -1);
        if (windowAnimationStyle != -1 && dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = windowAnimationStyle;
        }
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fullscreen_fragment_layout, container, false);
        toolbar = view.findViewById(R.id.fullscreen_toolbar);
        toolbar.setTitle(requireArguments().getString(ARG_TITLE));
        toolbar.setNavigationOnClickListener(v -> dismiss());
        // This applies a colour passed to setColor before the toolbar existed, when that call only
        // stored it.
        if (color != null) {
            setColor(color);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a recreation the child fragment manager brings the child back itself.
        if (childFragment != null && getChildFragmentManager().findFragmentById(R.id.fullscreen_child_container) == null) {
            // commitNow places the child synchronously, so it is in its container when
            // onViewCreated returns.
            getChildFragmentManager().beginTransaction().replace(R.id.fullscreen_child_container, childFragment).commitNow();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // The window is resized in onStart, once the dialog's window exists, so it covers the
            // whole screen.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /** Colours the title and the close button. */
    public void setColor(int color) {
        // The colour is stored before the toolbar check, so a call made before onCreateView still
        // takes effect there.
        this.color = color;
        if (toolbar == null) {
            return;
        }
        toolbar.setTitleTextColor(color);
        if (toolbar.getNavigationIcon() != null) {
            // mutate gives this icon its own state, so the tint does not spread to other uses of
            // the same drawable.
            Drawable navigationIcon = DrawableCompat.wrap(toolbar.getNavigationIcon().mutate());
            DrawableCompat.setTint(navigationIcon, color);
            toolbar.setNavigationIcon(navigationIcon);
        }
    }

    /** Adds a button to the toolbar, replacing any button with the same id; an empty colour keeps the icon's own. */
    public void addToolbarButton(int menuItemId, @DrawableRes int icon, String hexColor, MenuItem.OnMenuItemClickListener onMenuItemClickListener) {
        // This reads the toolbar, so it must be called after onCreateView has run.
        Menu menu = toolbar.getMenu();
        // Removing the id first means a second call with the same id replaces the button instead
        // of adding another.
        menu.removeItem(menuItemId);
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(requireContext(), icon).mutate());
        if (!Utils.isEmptyString(hexColor)) {
            // parseColor accepts forms such as "#FF0000" or "#80FF0000" and throws
            // IllegalArgumentException on a string it cannot read.
            DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor(hexColor)));
        }
        MenuItem menuItem = menu.add(Menu.NONE, menuItemId, Menu.NONE, "");
        menuItem.setIcon(drawable);
        // The item has an empty title, so it is always shown as an icon in the bar and never moved
        // into the overflow menu.
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setOnMenuItemClickListener(onMenuItemClickListener);
    }
}
