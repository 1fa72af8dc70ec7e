package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.bellevio.android.iptv.common.R;

/**
 * Picks an int between a minimum and a maximum: a button above the value raises it, one below
 * lowers it, and so do D-pad down and up. The value is shown in the EditText
 * R.id.numberpicker_input, as a number or as the displayed value for it.
 */
public class NumberPicker extends LinearLayout {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    private final EditText input;
    private int minValue;
    private int maxValue;
    private int value;
    private boolean wrapSelectorWheel = true;
    private String[] displayedValues;
    private OnValueChangeListener listener;

    public NumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        addView(createButton(context, "+", 1));
        input = new EditText(context);
        input.setId(R.id.numberpicker_input);
        input.setGravity(Gravity.CENTER);
        addView(input);
        addView(createButton(context, "\u2212", -1));
        showValue();
    }

    private Button createButton(Context context, String label, final int step) {
        Button button = new Button(context);
        button.setText(label);
        // Touch only, so D-pad focus stays on the picker itself.
        button.setFocusable(false);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeValue(value + step);
            }
        });
        return button;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            changeValue(value + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        if (maxValue < minValue)
            maxValue = minValue;
        setValue(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (minValue > maxValue)
            minValue = maxValue;
        setValue(value);
    }

    public void setWrapSelectorWheel(boolean wrapSelectorWheel) {
        this.wrapSelectorWheel = wrapSelectorWheel;
    }

    /**
     * One label per value from the minimum up; null shows the numbers.
     */
    public void setDisplayedValues(String[] displayedValues) {
        this.displayedValues = displayedValues;
        showValue();
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the value without telling the listener, as a user change would.
     */
    public void setValue(int value) {
        this.value = toRange(value);
        showValue();
    }

    public int getValue() {
        return value;
    }

    private void changeValue(int newValue) {
        int oldValue = value;
        setValue(newValue);
        if (value != oldValue && listener != null)
            listener.onValueChange(this, oldValue, value);
    }

    /**
     * Out-of-range values wrap round when the wheel wraps, or stop at the ends.
     */
    private int toRange(int value) {
        if (value >= minValue && value <= maxValue)
            return value;
        if (wrapSelectorWheel)
            return value > maxValue ? minValue : maxValue;
        return Math.max(minValue, Math.min(maxValue, value));
    }

    private void showValue() {
        if (input != null)
            input.setText(displayedValues == null ? String.valueOf(value) : displayedValues[value - minValue]);
    }
}
