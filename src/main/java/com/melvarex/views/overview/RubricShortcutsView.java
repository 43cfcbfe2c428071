/*
 * Keeps an inner horizontal LinearLayout as the scroll view's only child and appends one
 * MaterialButton to it for each addLink call, in call order. Each button keeps its id. When
 * tapped, it hands that id to whatever callback the view holds at that moment, so the callback can
 * be set before or after links are added.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;
import com.melvarex.utils.Utils;

/**
 * A scrolling row of buttons, one per rubric or category, each opening its list.
 */
public class RubricShortcutsView extends HorizontalScrollView {

    public interface RubricShortcutsViewCallback {
        void onRubricShortcutClicked(String targetContainerId);
    }

    private final LinearLayout linksLayout;
    private RubricShortcutsViewCallback rubricShortcutsViewCallback;

    public RubricShortcutsView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        linksLayout = new LinearLayout(context);
        int padding = Utils.convertDpToPx(context, 8);
        // The 8 dp end padding plus each button's 4 dp side margins leave 12 dp before the first
        // button and after the last, and 8 dp between buttons.
        linksLayout.setPadding(padding, 0, padding, 0);
        addView(linksLayout);
    }

    public void setRubricShortcutsViewCallback(RubricShortcutsViewCallback rubricShortcutsViewCallback) {
        this.rubricShortcutsViewCallback = rubricShortcutsViewCallback;
    }

    /** An empty or null colour keeps the button's default colour. */
    public void addLink(String id, String name, String hexColor) {
        MaterialButton button = new MaterialButton(getContext());
        button.setText(name);
        button.setAllCaps(false);
        // A non-empty colour goes through Color.parseColor, which throws IllegalArgumentException
        // for a string it cannot parse.
        if (!Utils.isEmptyString(hexColor)) {
            button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(hexColor)));
        }
        button.setOnClickListener(view -> {
            if (rubricShortcutsViewCallback != null) {
                rubricShortcutsViewCallback.onRubricShortcutClicked(id);
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int margin = Utils.convertDpToPx(getContext(), 4);
        layoutParams.setMargins(margin, 0, margin, 0);
        linksLayout.addView(button, layoutParams);
    }
}
