/*
 * Binds the add-instrument screen's views and click handlers to an AddNewInstrumentActivity, then
 * clears those views again. bind looks up each required view by id through the Finder and casts it
 * into the matching target field. Where a view is clickable, bind attaches a
 * DebouncingOnClickListener that passes the click to the activity's handler. unbind sets the same
 * six fields back to null. bind has to run after the layout is inflated, because each id is looked
 * up as required.
 */
package com.almero.humiditrak.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrovo.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The type parameter allows binding to the activity or any subclass of it. The fields are assigned
 * directly from this class, so these assignments only compile while the target fields stay
 * non-private.
 */
public class AddNewInstrumentActivity$$ViewBinder<T extends AddNewInstrumentActivity> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {

        // One variable is reused for each view that needs both a field and a listener, so each of
        // those views is looked up only once.
        View view;

        target.rl_container = (LinearLayout) finder.castView((View) finder.findRequiredView(
                source,
                R.id.rl_container,
                "field 'rl_container'"), R.id.rl_container, "field 'rl_container'"
        );

        target.tv_toolbar_title = (TextView) finder.castView((View) finder.findRequiredView(
                source,
                R.id.tv_toolbar_title, "field 'tv_toolbar_title'"), R.id.tv_toolbar_title, "field 'tv_toolbar_title'"

        );

        // The description names both the field and the handler, and ButterKnife puts it into the
        // error it raises when the id is missing from the layout.
        view = (View) finder.findRequiredView(source, R.id.ctm_cirle_image_view_avatar, "field 'ctm_cirle_image_view_avatar' and method 'onAvatar'");

        target.ctm_cirle_image_view_avatar = (CircleImageView) finder.castView(view, R.id.ctm_cirle_image_view_avatar, "field 'ctm_cirle_image_view_avatar'");

        // The debouncing listener drops a click that comes right after an accepted one, so a
        // double tap calls onAvatar only once.
        view.setOnClickListener(new DebouncingOnClickListener() {

              @Override
              public void doClick(View clickedView) {

                  target.onAvatar(clickedView);

              }

        });

        target.et_instrument_name = (EditText) finder.castView((View) finder.findRequiredView(source, R.id.et_instrument_name, "field 'et_instrument_name'"), R.id.et_instrument_name, "field 'et_instrument_name'");

        view = (View) finder.findRequiredView(source, R.id.value1, "field 'value1' and method 'onVal1Clicked'");

        target.value1 = (TextView) finder.castView(view, R.id.value1, "field 'value1'");

        view.setOnClickListener(new DebouncingOnClickListener() {

              @Override
              public void doClick(View clickedView) {

                  target.onVal1Clicked(clickedView);

              }

        });

        view = (View) finder.findRequiredView(source, R.id.btn_done, "field 'btn_done' and method 'onDone'");

        target.btn_done = (Button) finder.castView(view, R.id.btn_done, "field 'btn_done'");

        view.setOnClickListener(new DebouncingOnClickListener() {

              @Override
              public void doClick(View clickedView) {

                  target.onDone(clickedView);

              }

        });

        // The back icon, scroll area and toolbar get listeners but no field, so unbind has nothing
        // to clear for them.
        view = (View) finder.findRequiredView(source, R.id.iv_toolbar_back, "method 'onBack'");

        view.setOnClickListener(new DebouncingOnClickListener() {

              @Override
              public void doClick(View clickedView) {

                  target.onBack(clickedView);

              }

        });

        view = (View) finder.findRequiredView(source, R.id.ll_scroll, "method 'onScroll'");

        view.setOnClickListener(new DebouncingOnClickListener() {

              @Override
              public void doClick(View clickedView) {

                  target.onScroll(clickedView);

              }

        });

        view = (View) finder.findRequiredView(source, R.id.rl_toolbar, "method 'onToolbar'");

        view.setOnClickListener(new DebouncingOnClickListener() {

              @Override
              public void doClick(View clickedView) {

                  target.onToolbar(clickedView);

              }

        });

    }

    /**
     * Only the six fields that bind assigned are cleared, and the listeners stay attached to their
     * views.
     */
    @Override
    public void unbind(T target) {

        target.rl_container = null;

        target.tv_toolbar_title = null;

        target.ctm_cirle_image_view_avatar = null;

        target.et_instrument_name = null;

        target.value1 = null;

        target.btn_done = null;

    }

}
