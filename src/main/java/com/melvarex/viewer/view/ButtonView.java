package com.melvarex.viewer.view;

import android.content.Context;

import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.Enrichment;

/**
 * A tappable zone of the page. A push button reports each click; a switch toggles and reports
 * its checked state.
 */
public class ButtonView extends BaseEnrichmentView {

    private OnButtonViewEventListener onButtonViewEventListener;
    private boolean checked;

    public ButtonView(Context context, Enrichment enrichment, String enrichmentPath) {
        super(context, enrichment, enrichmentPath);
        setOnClickListener(v -> activateAsSlave());
        setAlpha(0.6f);
    }

    public void setOnButtonViewEventListener(OnButtonViewEventListener onButtonViewEventListener) {
        this.onButtonViewEventListener = onButtonViewEventListener;
    }

    /**
     * Acts as a click: a push reports it, a switch toggles.
     */
    public void activateAsSlave() {
        if (((ButtonProperties) enrichment.specificProperties).buttonType == ButtonProperties.ButtonType.SWITCH)
            setChecked(!checked);
        else if (onButtonViewEventListener != null)
            onButtonViewEventListener.onButtonClicked(enrichment.id);
    }

    public void setChecked(boolean checked) {
        if (this.checked == checked) return;
        this.checked = checked;
        setAlpha(checked ? 1f : 0.6f);
        if (onButtonViewEventListener != null)
            onButtonViewEventListener.onButtonChecked(enrichment.id, checked);
    }

    public interface OnButtonViewEventListener {
        void onButtonClicked(String enrichmentId);

        void onButtonChecked(String enrichmentId, boolean isChecked);
    }
}
