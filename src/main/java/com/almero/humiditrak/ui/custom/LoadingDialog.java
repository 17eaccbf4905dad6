/*
 * A progress dialog with its own layout and a rotating icon. onCreate, which runs when the dialog
 * is first shown, inflates the layout and loads the rotation; showLoading shows the dialog first
 * so those fields exist, then picks the background and starts the animation.
 */
package com.almero.humiditrak.ui.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrovo.app.R;

public class LoadingDialog extends ProgressDialog {
    private Context context;
    Animation rotateAnimation;
    LinearLayout loadingLayout;
    ImageView loadingIcon;

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_loading_dialog);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        loadingIcon = (ImageView) findViewById(R.id.iv_loading);
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
    }

    public void showLoading(boolean transparent) {
        show();

        if (transparent) {
            // Resource 0 removes the background, leaving only the icon visible.
            loadingLayout.setBackgroundResource(0);
        }
        else {
            loadingLayout.setBackgroundResource(R.drawable.loading_dialog_bg);
        }

        // The one loaded animation is reattached and restarted on every call.
        loadingIcon.setAnimation(rotateAnimation);
        rotateAnimation.startNow();
    }
}
