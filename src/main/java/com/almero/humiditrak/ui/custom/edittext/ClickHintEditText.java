/*
 * EditText that hides its hint while it has focus and restores it when focus leaves, keeping the
 * hint text in the view's own tag in between.
 */
package com.almero.humiditrak.ui.custom.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class ClickHintEditText extends EditText implements
    View.OnFocusChangeListener {
    public ClickHintEditText(Context context) {
        this(context, null);
    }

    public ClickHintEditText(Context context, AttributeSet attrs) {
        this(context,attrs, android.R.attr.editTextStyle);
    }

    /**
     * All constructors end here, so the focus listener is bound however the view is created; the
     * two-argument form supplies the platform editTextStyle as the default style.
     */
    public ClickHintEditText(Context context, AttributeSet attrs, int defStyle) {
         super(context, attrs, defStyle);
         bindFocusListener();
    }

    private void bindFocusListener() {
        this.setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The hint lives in the tag while focused, so a setTag call elsewhere changes which hint
        // comes back on blur, and a later setOnFocusChangeListener call replaces this listener
        // entirely.
        if(view instanceof EditText) {
            EditText editText = (EditText) view;
            if (hasFocus) {
                if (editText.getHint() != null) {
                    editText.setTag(editText.getHint().toString());
                    editText.setHint("");
                }
            } else {
                if (editText.getTag() != null) {
                    editText.setHint(editText.getTag().toString());
                }
            }
        }
    }
}
