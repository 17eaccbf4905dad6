// Stand-in for YLSegmentedControl's group: a RadioGroup framed as one rounded segmented control
// around its YLSegmentedRadioButtons.
package com.yinli.ylsegmentedcontrol;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class YLSegmentedRadioGroup extends RadioGroup {

    public YLSegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            float density = getResources().getDisplayMetrics().density;
            GradientDrawable frame = new GradientDrawable();
            frame.setCornerRadius(4 * density);
            frame.setStroke(Math.max(1, Math.round(density)), YLSegmentedRadioButton.ACCENT);
            setBackground(frame);
        }
    }
}
