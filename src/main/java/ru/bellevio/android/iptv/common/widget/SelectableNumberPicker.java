/*
 * Number picker that reacts to keys only while selected and swaps between two background resources
 * to match its selected state, applying TintUtils' default background after each swap.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import ru.bellevio.android.iptv.common.util.TintUtils;

public class SelectableNumberPicker extends NumberPicker {

    public SelectableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateBackground();
    }

    public SelectableNumberPicker(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        updateBackground();
    }

    private void updateBackground() {
        setBackgroundResource(isSelected()
                ? 2131231217
                : 2131231216);

        TintUtils.applyDefaultBackground(this);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Ignore key events while not selected
        if (!isSelected())
            return false;
        
        // Returning false above leaves unselected key events to other handlers; once selected,
        // every key event is reported as consumed, even ones the picker does not use.
        super.dispatchKeyEvent(event);
        return true;
    }
    
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Keeps the background in step with every selection change.
        updateBackground();
    }
}
