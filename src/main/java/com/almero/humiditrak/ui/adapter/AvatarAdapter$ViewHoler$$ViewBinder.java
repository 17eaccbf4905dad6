/*
 * Fills AvatarAdapter.ViewHoler's image field from the row view given as source, throwing if no
 * view has that id, and clears the field on unbind.
 */
package com.almero.humiditrak.ui.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.ralrovo.app.R;

public class AvatarAdapter$ViewHoler$$ViewBinder<T extends AvatarAdapter.ViewHoler> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ctm_cirle_image_view_avatar, "field 'ctm_cirle_image_view_avatar'");
    target.ctm_cirle_image_view_avatar = finder.castView(view, R.id.ctm_cirle_image_view_avatar, "field 'ctm_cirle_image_view_avatar'");
  }

  @Override public void unbind(T target) {
    target.ctm_cirle_image_view_avatar = null;
  }
}
