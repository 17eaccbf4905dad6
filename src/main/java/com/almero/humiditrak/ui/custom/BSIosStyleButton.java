/*
 * A toggle button view built from an inflated layout with a label, a value button and a bordered
 * click area. Its look comes from XML attributes read once in init; after that the selected flag
 * drives text colors, border fill color and icon through the three update methods, which each
 * state change calls together. Clicking the view or its click area flips the flag through toggle,
 * which also tells the OnStateChangedListener; setSelected changes the look without notifying it.
 */
package com.almero.humiditrak.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrovo.app.R;

public class BSIosStyleButton extends LinearLayout implements View.OnClickListener {

    private Button valueButton;
    private TextView labelView;
    private LinearLayout clickArea;
    private LinearLayout borderArea;
    private String labelText;
    private String valueText;
    /**
     * Kept only when the view is created without attributes; otherwise init replaces it with the
     * attribute or an empty string.
     */
    private String unitSuffix = "\\u00B0";
    private float labelFontSize;
    private float valueFontSize;
    // Selection state of this instance.
    private boolean selected;
    /**
     * Told the new selected state by toggle; setSelected does not notify it.
     */
    private OnStateChangedListener stateListener;
    private LinearLayout fillArea;
    /**
     * Color.TRANSPARENT in either text color means none was given, and updateTextColor then leaves
     * the text colors alone.
     */
    private int unselectedTextColor;
    private int selectedTextColor;

    /**
     * Applied to the border drawable's fill layer, or to fillArea when the border has no
     * background.
     */
    private int unselectedFillColor;
    private int selectedFillColor;

    /**
     * Either icon may be null, in which case updateIcon keeps the icon already shown.
     */
    private Drawable selectedIcon;
    private Drawable unselectedIcon;
    private Drawable borderBackground;

    public BSIosStyleButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public BSIosStyleButton(Context context, AttributeSet attrs) {

        super(context, attrs);
        init(context, attrs, 0);
    }

    public BSIosStyleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Called from every constructor. Without attributes only the layout, view lookups and click
     * handling are set up; labelText and valueText get defaults that are not put on screen, and no
     * colors or icons are applied.
     */
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {


        setOnClickListener(this);
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_bs_ios_style_button, this, true);

        labelView = (TextView) findViewById(R.id.buttonLabel);
        labelText = "Humidity";

        valueText = "100%";
        valueButton = (Button) findViewById(R.id.buttonValue);

        clickArea = (LinearLayout) findViewById(R.id.buttonClickArea);
        // Looked up by the same id as clickArea, so the border background and fill go onto the
        // click area view.
        borderArea = (LinearLayout) findViewById(R.id.buttonClickArea);

        setupClickArea();

        if (attrs != null) {

            TypedArray a = context.obtainStyledAttributes(attrs, com.ralrovo.app.R.styleable.BSIosStyleButton,
                    defStyleAttr, 0);

            // A missing attribute gives null, and the label keeps the text from the inflated
            // layout.
            labelText = a.getString(R.styleable.BSIosStyleButton_bs05LabelText);
            if (labelText != null) {
                setLabelText(labelText);
            }

            valueText = a.getString(R.styleable.BSIosStyleButton_bs06ValueText);

            unitSuffix = a.getString(R.styleable.BSIosStyleButton_bs13UnitSuffix);
            if (unitSuffix == null) {
                unitSuffix = "";
            }

            if (valueText != null) {
                // The suffix is appended directly, so value 45 with suffix % shows as 45%.
                setValueText(valueText + "" + unitSuffix);
            }

            selectedIcon = a.getDrawable(R.styleable.BSIosStyleButton_bs01SelectedIcon);
            unselectedIcon = a.getDrawable(R.styleable.BSIosStyleButton_bs02UnselectedIcon);


            // getColor throws UnsupportedOperationException when the attribute holds something
            // that is not a color; the color then falls back to transparent, meaning unset.
            try {
                unselectedTextColor = a.getColor(R.styleable.BSIosStyleButton_bs08UnselectedTextColor, Color.TRANSPARENT);
            } catch (UnsupportedOperationException e) {
                unselectedTextColor = Color.TRANSPARENT;
                e.printStackTrace();
            }


            try {
                selectedTextColor = a.getColor(R.styleable.BSIosStyleButton_bs09SelectedTextColor, Color.TRANSPARENT);
            } catch (UnsupportedOperationException e) {
                selectedTextColor = Color.TRANSPARENT;
                e.printStackTrace();
            }


            borderBackground = a.getDrawable(R.styleable.BSIosStyleButton_bs14Border);
            // Must be set before updateBackground runs, which casts this background to a
            // LayerDrawable.
            borderArea.setBackground(borderBackground);


            try {
                unselectedFillColor = a.getColor(R.styleable.BSIosStyleButton_bs11UnselectedFillColor, Color.TRANSPARENT);
            } catch (UnsupportedOperationException e) {
                unselectedFillColor = Color.TRANSPARENT;
                e.printStackTrace();
            }


            try {
                selectedFillColor = a.getColor(R.styleable.BSIosStyleButton_bs10SelectedFillColor, Color.TRANSPARENT);
            } catch (UnsupportedOperationException e) {
                selectedFillColor = Color.TRANSPARENT;
                e.printStackTrace();
            }

            // Unset sizes come back as 0 and the setters ignore them, keeping the layout's sizes.
            labelFontSize = a.getDimension(R.styleable.BSIosStyleButton_bs03LabelSize, 0);
            valueFontSize = a.getDimension(R.styleable.BSIosStyleButton_bs04ValueSize, 0);
            setValueFontSize(valueFontSize);
            setLabelFontSize(labelFontSize);
            // Applies the initial unselected look; it has to follow all the attribute reads above.
            updateTextColor();
            updateBackground();
            updateIcon();


            // The TypedArray is released here, so no attribute read may come after this line.
            a.recycle();

        }

    }

    /**
     * Shows the icon for the current state on the left of the value button; a null icon for that
     * state leaves the previous one.
     */
    private void updateIcon() {
        if (selected) {
            if (selectedIcon != null) {
                selectedIcon.setBounds(0, 0, 60, 60);
                valueButton.setCompoundDrawablesWithIntrinsicBounds(selectedIcon, null, null, null);
            }

        } else {

            if (unselectedIcon != null) {
                unselectedIcon.setBounds(0, 0, 60, 60);
                valueButton.setCompoundDrawablesWithIntrinsicBounds(unselectedIcon, null, null, null);
            }
        }


    }

    /**
     * A border background must be a LayerDrawable holding a GradientDrawable layer with id
     * border_fill_area, or the casts throw; with no border background the fill goes to fillArea
     * instead, if it is set.
     */
    private void updateBackground() {
        LayerDrawable layerDrawableBorder = (LayerDrawable) borderArea.getBackground();

        if (layerDrawableBorder != null) {
            GradientDrawable gradientDrawable = (GradientDrawable) layerDrawableBorder.findDrawableByLayerId(R.id.border_fill_area);
            if (isSelected()) {
                gradientDrawable.setColor(selectedFillColor);
            } else {
                gradientDrawable.setColor(unselectedFillColor);
            }
        } else if (fillArea != null) {
            // fillArea is never assigned in this class, so this branch only runs if it is set
            // somewhere else.
            if (isSelected()) {
                fillArea.setBackgroundColor(selectedFillColor);
            } else {
                fillArea.setBackgroundColor(unselectedFillColor);
            }

        }

    }

    /**
     * Applies one color to both value and label; a transparent setting skips the change, so the
     * layout's colors stay.
     */
    private void updateTextColor() {
        if (isSelected()) {

            if (selectedTextColor != Color.TRANSPARENT) {
                valueButton.setTextColor(selectedTextColor);
                labelView.setTextColor(selectedTextColor);
            }

        } else {

            if (unselectedTextColor != Color.TRANSPARENT) {
                valueButton.setTextColor(unselectedTextColor);
                labelView.setTextColor(unselectedTextColor);
            }

        }

    }

    private void setupClickArea() {
        // Touches on the click area go to this listener rather than to the outer view's onClick.
        clickArea.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                toggle();

                invalidate();

                if (stateListener != null) {
                    stateListener.onStateChanged(isSelected());
                }
            }
        });
    }

    public void onClick(View v) {
        toggle();

    }

    /**
     * Flips the flag, refreshes colors, fill and icon, and reports the new state to the listener.
     */
    public void toggle() {
        selected = !selected;
        updateTextColor();
        updateBackground();
        updateIcon();

        if (stateListener != null) {
            stateListener.onStateChanged(isSelected());
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.stateListener = listener;
    }

    /**
     * Selection lives in this class's own flag rather than in View's selected state.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Updates the look to match the given state without notifying the state listener.
     */
    @Override
    public void setSelected(boolean selected) {

        this.selected = selected;
        updateTextColor();
        updateBackground();
        updateIcon();

    }

    /**
     * Sizes of 0 or below are ignored, which is how an unset attribute keeps the layout's size.
     */
    public void setLabelFontSize(float fontSize) {
        if (fontSize > 0) {
            labelView.setTextSize(fontSize);
        }

    }

    public void setValueFontSize(float fontSize) {
        if (fontSize > 0) {
            valueButton.setTextSize(fontSize);
        }

    }

    /**
     * Null is ignored, leaving the current text.
     */
    public void setLabelText(String labelText) {
        if (labelText != null) {
            labelView.setText(labelText);
        }

    }

    public void setValueText(String valueText) {
        if (valueText != null) {
            valueButton.setText(valueText);
        }

    }

}
