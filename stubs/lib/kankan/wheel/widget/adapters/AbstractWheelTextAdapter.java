// Stand-in for android-wheel's AbstractWheelTextAdapter: a subclass names the item count and each
// item's text, and WheelView draws those texts.
package kankan.wheel.widget.adapters;

import android.content.Context;

public abstract class AbstractWheelTextAdapter {

    protected final Context context;

    public AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /** The text WheelView draws for an item (getItemText is protected to subclasses). */
    public final CharSequence textAt(int index) {
        // The real adapter instead builds a TextView for each item in getItem.
        return getItemText(index);
    }
}
