/*
 * Same item storage as BaseListAdapter, but built on AmazingAdapter. It holds a replaceable List
 * and an inflater, and a missing list counts as empty.
 */
package com.almero.humiditrak.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.List;

public abstract class ItemListAdapter<T> extends com.foound.widget.AmazingAdapter {
    protected LayoutInflater inflater;
    protected Context context;
    protected List<T> items;

    public ItemListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public T getItemAt(int position) {
        // getItemAt and getItem behave the same: null when no list is set, otherwise List.get,
        // which throws for a position out of range.
        return items == null ? null : items.get(position);
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
}
