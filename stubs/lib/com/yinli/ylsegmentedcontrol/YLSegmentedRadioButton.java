// Stand-in for YLSegmentedControl's button: a RadioButton drawn as a segment, without the radio
// circle, filled when checked.
package com.yinli.ylsegmentedcontrol;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

public class YLSegmentedRadioButton extends RadioButton {

    static final int ACCENT = 0xFF2F80ED;

    public YLSegmentedRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
        setGravity(Gravity.CENTER);
        StateListDrawable segment = new StateListDrawable();
        segment.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(ACCENT));
        segment.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        setBackground(segment);
        setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{Color.WHITE, ACCENT}));
    }
}
