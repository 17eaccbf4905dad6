/*
 * Connects the menu fragment's layout views to its fields, and wires click listeners that forward
 * to its handler methods. bind looks up each view by resource id in the source, casts it to the
 * field's type and assigns it to the target. For clickable views it installs a debouncing listener
 * that calls the matching fragment method. unbind clears the same eight view fields so the
 * fragment stops holding its views.
 */
package com.almero.humiditrak.ui.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrovo.app.R;
import com.kyleduo.switchbutton.SwitchButton;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The type bound keeps T a MyInstrumentLeftMenuFragment, so the protected fields and handler
 * methods are reachable from this class in the same package.
 */
public class MyInstrumentLeftMenuFragment$$ViewBinder<T extends MyInstrumentLeftMenuFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup is required: a missing id makes the finder throw, and the description string names
   * the field or method in that error.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ll_menu_content, "field 'll_menu_content'");
    target.ll_menu_content = finder.castView(view, R.id.ll_menu_content, "field 'll_menu_content'");
    // The avatar view is used twice, as a field and as the click source for onAvatar, so one
    // lookup serves both.
    view = finder.findRequiredView(source, R.id.ctm_cirle_image_view_avatar, "field 'ctm_cirle_image_view_avatar' and method 'onAvatar'");
    target.ctm_cirle_image_view_avatar = finder.castView(view, R.id.ctm_cirle_image_view_avatar, "field 'ctm_cirle_image_view_avatar'");
    // The debouncing listener drops rapid repeat clicks, so one tap cannot open the avatar popup
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onAvatar(v);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_user_name, "field 'tv_user_name'");
    target.tv_user_name = finder.castView(view, R.id.tv_user_name, "field 'tv_user_name'");
    view = finder.findRequiredView(source, R.id.ctm_sb_units, "field 'ctm_sb_units'");
    target.ctm_sb_units = finder.castView(view, R.id.ctm_sb_units, "field 'ctm_sb_units'");
    view = finder.findRequiredView(source, R.id.tv_units_f, "field 'tv_units_f'");
    target.tv_units_f = finder.castView(view, R.id.tv_units_f, "field 'tv_units_f'");
    view = finder.findRequiredView(source, R.id.tv_units_c, "field 'tv_units_c'");
    target.tv_units_c = finder.castView(view, R.id.tv_units_c, "field 'tv_units_c'");
    view = finder.findRequiredView(source, R.id.tv_version, "field 'tv_version' and method 'onVersion'");
    target.tv_version = finder.castView(view, R.id.tv_version, "field 'tv_version'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onVersion(v);
      }
    });
    view = finder.findRequiredView(source, R.id.sv_menu, "field 'sv_menu'");
    target.sv_menu = finder.castView(view, R.id.sv_menu, "field 'sv_menu'");
    // Help, logout and contact support are only click targets, so they get no field and unbind
    // leaves nothing for them.
    view = finder.findRequiredView(source, R.id.tv_help, "method 'onHelp'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onHelp(v);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_logout, "method 'onLogout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onLogout(v);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_contact_support, "method 'onContactSupport'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onContactSupport(v);
      }
    });
  }

  /**
   * Only views stored in fields need clearing; the click listeners stay on views that go away with
   * the layout.
   */
  @Override public void unbind(T target) {
    target.ll_menu_content = null;
    target.ctm_cirle_image_view_avatar = null;
    target.tv_user_name = null;
    target.ctm_sb_units = null;
    target.tv_units_f = null;
    target.tv_units_c = null;
    target.tv_version = null;
    target.sv_menu = null;
  }
}
