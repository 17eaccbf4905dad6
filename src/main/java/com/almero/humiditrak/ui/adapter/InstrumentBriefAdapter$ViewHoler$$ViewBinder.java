/*
 * Connects the eight views of an instrument list row to the matching fields of a ViewHoler, and
 * clears them again. bind runs when a holder is built over a row view. unbind drops the references
 * afterwards.
 */
package com.almero.humiditrak.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralrovo.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class InstrumentBriefAdapter$ViewHoler$$ViewBinder<T extends InstrumentBriefAdapter.ViewHoler> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Each pair looks up a required view by id inside source and casts it to the field's declared
    // type. A row layout without one of these ids makes findRequiredView fail, and the field name
    // in the message says which one. A view of the wrong type fails in castView.
    View view;
    view = finder.findRequiredView(source, R.id.ctm_cirle_image_view_avatar, "field 'ctm_cirle_image_view_avatar'");
    target.ctm_cirle_image_view_avatar = finder.castView(view, R.id.ctm_cirle_image_view_avatar, "field 'ctm_cirle_image_view_avatar'");
    view = finder.findRequiredView(source, R.id.iv_wifi, "field 'iv_wifi'");
    target.iv_wifi = finder.castView(view, R.id.iv_wifi, "field 'iv_wifi'");
    view = finder.findRequiredView(source, R.id.tv_instrument_name, "field 'tv_instrument_name'");
    target.tv_instrument_name = finder.castView(view, R.id.tv_instrument_name, "field 'tv_instrument_name'");
    view = finder.findRequiredView(source, R.id.tv_update_time, "field 'tv_update_time'");
    target.tv_update_time = finder.castView(view, R.id.tv_update_time, "field 'tv_update_time'");
    view = finder.findRequiredView(source, R.id.tv_humidity, "field 'tv_humidity'");
    target.tv_humidity = finder.castView(view, R.id.tv_humidity, "field 'tv_humidity'");
    view = finder.findRequiredView(source, R.id.tv_temperature, "field 'tv_temperature'");
    target.tv_temperature = finder.castView(view, R.id.tv_temperature, "field 'tv_temperature'");
    view = finder.findRequiredView(source, R.id.iv_battery, "field 'iv_battery'");
    target.iv_battery = finder.castView(view, R.id.iv_battery, "field 'iv_battery'");
    view = finder.findRequiredView(source, R.id.iv_impact, "field 'iv_impact'");
    target.iv_impact = finder.castView(view, R.id.iv_impact, "field 'iv_impact'");
  }

  @Override
  public void unbind(T target) {
    // Nulling every field releases the row's views from the holder. The holder must not be used to
    // style a row after this.
    target.ctm_cirle_image_view_avatar = null;
    target.iv_wifi = null;
    target.tv_instrument_name = null;
    target.tv_update_time = null;
    target.tv_humidity = null;
    target.tv_temperature = null;
    target.iv_battery = null;
    target.iv_impact = null;
  }
}
