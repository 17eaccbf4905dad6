// Stand-in for android-amazing-listview's AmazingAdapter: a sectioned
// adapter whose rows show their section header inline when they open a section, and which keeps
// AmazingListView's pinned header in step while the list scrolls.
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {

    /** Called when the last row is bound, i.e. the list has reached its end. */
    protected abstract void onNextPageRequested(int selection);

    /** The row view, without its section header. */
    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /** Fills the pinned header for the section of position; alpha is 0..255. */
    public abstract void configurePinnedHeader(View header, int position, int alpha);

    /** Shows or hides the inline section header of a row. */
    protected abstract void bindSectionHeader(View row, int position, boolean showHeader);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View row = getAmazingView(position, convertView, parent);
        bindSectionHeader(row, position, opensSection(position));
        if (position == getCount() - 1) {
            onNextPageRequested(position);
        }
        return row;
    }

    boolean opensSection(int position) {
        int section = getSectionForPosition(position);
        return section >= 0 && getPositionForSection(section) == position;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof AmazingListView) {
            ((AmazingListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
