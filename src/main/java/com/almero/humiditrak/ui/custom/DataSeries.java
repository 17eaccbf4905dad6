/*
 * A titled list of key-value chart points, with equality by title alone and a release method that
 * drops the points and title.
 */
package com.almero.humiditrak.ui.custom;

import java.util.ArrayList;

public class DataSeries {

    public static final String TAG = DataSeries.class.getSimpleName();

    public String title;
    public ArrayList<KeyValue> points;
    public DataSeries(String title) {
        this.title = title;
        points = new ArrayList<KeyValue>();
    }

    /**
     * Clears and nulls both fields; the object cannot be used afterwards, equals included, since
     * equals reads the title.
     */
    public void release() {
        points.clear();
        points.trimToSize();
        points = null;
        title = null;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(o instanceof DataSeries) {
            DataSeries ds = (DataSeries) o;
            if(title.equals(ds.title))
                result = true;
        }
        return result;
    }
}
