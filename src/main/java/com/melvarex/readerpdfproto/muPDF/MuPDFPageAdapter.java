package com.melvarex.readerpdfproto.muPDF;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * The older reader's source of views: the core's views, drawn by the ReaderView it is set on.
 * Releasing or invalidating it makes that view drop its renderings and draw again.
 */
public class MuPDFPageAdapter extends BaseAdapter {

    final MuPDFCore core;

    public MuPDFPageAdapter(Context context, MuPDFCore core) {
        this.core = core;
    }

    public void releaseBitmaps() {
        notifyDataSetInvalidated();
    }

    public void invalidateAdapter() {
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return core == null ? 0 : core.getViewCount();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
