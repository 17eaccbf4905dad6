/*
 * Base for list adapters that hold a replaceable List of items and a LayoutInflater taken from the
 * Context. Subclasses write getView and use inflate and getItem to build each row. A missing list
 * counts as empty.
 */
package com.almero.humiditrak.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected LayoutInflater inflater;
    protected Context context;
    protected List<T> items;

    public BaseListAdapter(Context context) {
        this.context = context;
        // The inflater is fetched once here, so the Context passed in must be non-null and able to
        // supply the layout inflater service.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View inflate(int resource, ViewGroup root) {
        // Passing false means root only supplies layout params and the row is not attached, which
        // is what a ListView expects from getView.
        return inflater.inflate(resource, root, false);
    }

    public T getItemAt(int position) {
        // Null comes back only when no list is set. With a list set, a position out of range still
        // throws from List.get.
        return items == null ? null : items.get(position);
    }

    public void setItems(List<T> items) {
        // Keeps the caller's list reference. Nothing here notifies the list view, so the caller
        // must call notifyDataSetChanged after replacing items.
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
