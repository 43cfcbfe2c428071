/*
 * Base for store subscription screens: it builds a scrolling vertical LinearLayout in code and
 * lets subclasses add rows to it in fillRows. fillRows runs once when the view is created and
 * again after each price result or unlock event, each time after all rows are removed, so a
 * subclass must rebuild the whole list on every call. Events reach it only between onStart and
 * onStop.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A store subscription screen for a rubric (any rubric when none is given): a list of rows,
 * rebuilt when prices arrive or rights change.
 */
public abstract class StoreSubscriptionFragment extends Fragment {

    /**
     * Argument key shared by subclasses through rubricArguments.
     */
    protected static final String RUBRIC_ID = "rubricId";

    /**
     * Created in onCreateView; rows are added to it only while the view exists.
     */
    protected LinearLayout rowsLayout;

    protected static Bundle rubricArguments(String rubricId) {
        Bundle arguments = new Bundle();
        arguments.putString(RUBRIC_ID, rubricId);
        return arguments;
    }

    /** The store subscriptions that cover the rubric. */
    protected List<StoreSubscription> getStoreSubscriptions() {
        // A rubric id that Utils.isEmptyString treats as empty keeps every subscription; otherwise
        // only those that include the rubric. A new list is built on each call, in the holder's
        // order.
        String rubricId = requireArguments().getString(RUBRIC_ID);
        List<StoreSubscription> storeSubscriptions = new ArrayList<>();
        for (StoreSubscription storeSubscription : GenericMagDataHolder.getSharedInstance().getStoreSubscriptions()) {
            if (Utils.isEmptyString(rubricId) || storeSubscription.subscriptionIncludesRubric(rubricId)) {
                storeSubscriptions.add(storeSubscription);
            }
        }
        return storeSubscriptions;
    }

    protected abstract void fillRows();

    protected TextView addTextRow(String text) {
        TextView textView = new TextView(requireContext());
        textView.setText(text);
        // 16 dp on every side, converted to pixels for the device.
        int padding = Utils.convertDpToPx(requireContext(), 16);
        textView.setPadding(padding, padding, padding, padding);
        rowsLayout.addView(textView);
        return textView;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(requireContext());
        rowsLayout = new LinearLayout(requireContext());
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rowsLayout);
        return scrollView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First fill; prices may not be known yet.
        fillRows();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart, after onViewCreated has built rowsLayout, so the handlers below
        // can use it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEvent(QueryPriceResultEvent queryPriceResultEvent) {
        // Rows are removed before refilling so each event rebuilds the list instead of appending
        // to it.
        rowsLayout.removeAllViews();
        fillRows();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEvent(UnlockContentEvent unlockContentEvent) {
        // Same full rebuild when content rights change.
        rowsLayout.removeAllViews();
        fillRows();
    }
}
