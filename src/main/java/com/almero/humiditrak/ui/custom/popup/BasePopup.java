/*
 * Wraps a PopupWindow with shared setup: touches outside dismiss it, and two helpers apply either
 * wrap-content sizing or an explicit size before attaching the content view. Subclasses set
 * contentView and call the helpers before showing; when both run, the later call's size and
 * background win.
 */
package com.almero.humiditrak.ui.custom.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {

    protected View contentView;
    protected WindowManager windowManager;
    protected PopupWindow popupWindow;
    protected Context context;
    protected Drawable background = null;

    public BasePopup(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        // ACTION_OUTSIDE dismisses the window; any other event returns false so the window handles
        // it normally.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    protected void applyDefaultStyle() {
        popupWindow.setTouchable(true);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        if (background == null) {
            // Used only while no background has been assigned; applySize later replaces it with an
            // empty BitmapDrawable, and since ArrowPopup calls applySize last, that empty drawable
            // is what it shows.
            ColorDrawable dw = new ColorDrawable(0xB0000000);

            popupWindow.setBackgroundDrawable(dw);
        } else {
            popupWindow.setBackgroundDrawable(background);
        }

        popupWindow.setContentView(contentView);
    }

    protected void applySize(int width, int height) {
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);

        popupWindow.setWidth(width);
        // A height of 0 means wrap content rather than an empty window.
        if (height == 0) {
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            popupWindow.setHeight(height);
        }

        if (background == null) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }

        popupWindow.setContentView(contentView);
    }

    /**
     * Keeps the field in step with the window, because both helpers reattach contentView.
     */
    public void setContentView(View contentView) {
        this.contentView = contentView;
        popupWindow.setContentView(contentView);
    }

}
