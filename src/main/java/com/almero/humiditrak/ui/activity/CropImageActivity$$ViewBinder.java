/*
 * Connects the crop screen's back arrow and its cancel and crop buttons to the activity's fields.
 * Each view gets a debounced click listener that forwards to the matching handler, and unbind
 * releases the field references again.
 */
package com.almero.humiditrak.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrovo.app.R;

public class CropImageActivity$$ViewBinder<T extends com.almero.humiditrak.ui.activity.CropImageActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView needs this id to be in the source's view tree, so the crop layout must
    // already be set before bind runs.
    view = finder.findRequiredView(source, R.id.iv_toolbar_back, "field 'iv_toolbar_back' and method 'onBack'");
    target.iv_toolbar_back = finder.castView(view, R.id.iv_toolbar_back, "field 'iv_toolbar_back'");
    // The debouncing listener ignores rapid repeat taps, so a double tap does not call onBack
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBack(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.buttonCancel, "field 'buttonCancel' and method 'CancelCrop'");
    target.buttonCancel = finder.castView(view, R.id.buttonCancel, "field 'buttonCancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.CancelCrop();
      }
    });
    view = finder.findRequiredView(source, R.id.buttonCrop, "field 'buttonCrop' and method 'DoCrop'");
    target.buttonCrop = finder.castView(view, R.id.buttonCrop, "field 'buttonCrop'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.DoCrop();
      }
    });
  }

  /**
   * Only the three field references are cleared here; the listeners attached in bind stay on their
   * views.
   */
  @Override
  public void unbind(T target) {
    target.iv_toolbar_back = null;
    target.buttonCancel = null;
    target.buttonCrop = null;
  }
}
