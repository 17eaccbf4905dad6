/*
 * Binds the drawer and content container of the instrument screen into MyInstrumentActivity's
 * fields, throwing if either id is missing from the layout. unbind clears both fields.
 */
package com.almero.humiditrak.ui.activity;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.ralrovo.app.R;

public class MyInstrumentActivity$$ViewBinder<T extends com.almero.humiditrak.ui.activity.MyInstrumentActivity>
        implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.dl_main, "field 'dl_main'");
        target.dl_main = finder.castView(view, R.id.dl_main, "field 'dl_main'");
        view = finder.findRequiredView(source, R.id.fl_main, "field 'fl_main'");
        target.fl_main = finder.castView(view, R.id.fl_main, "field 'fl_main'");
    }

    @Override public void unbind(T target) {
        target.dl_main = null;
        target.fl_main = null;
    }
}
