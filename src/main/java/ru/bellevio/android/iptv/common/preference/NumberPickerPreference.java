/*
 * A dialog preference that stores one int picked with a NumberPicker. The constructor reads keys
 * and defaults from AttrIds.listAttrs. Each time the dialog opens, the picker's range comes from
 * two other shared preferences when their keys are set, and its value comes from this preference's
 * own stored int. The value is saved only on a positive close, and D-pad up and down step the
 * value while the dialog has key focus.
 */
package ru.bellevio.android.iptv.common.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ru.bellevio.android.iptv.common.AttrIds;
import ru.bellevio.android.iptv.common.R;
import ru.bellevio.android.iptv.common.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {

    private final int valueDefault;

    private final int stretchDefault;

    private final int persistedDefault;

    private String valueKey;
    private String stretchKey;
    private NumberPicker numberPicker;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                AttrIds.listAttrs, 0, 0);
        // Attributes are read by index into AttrIds.listAttrs. Indexes 2 and 4 give the keys
        // holding the range bounds, and 1 and 3 give their defaults (5 and 0 if absent). Index 0
        // gives this preference's own default, which falls back to stretchDefault.
        valueKey = styledAttributes.getString(2);
        stretchKey = styledAttributes.getString(4);

        valueDefault = styledAttributes.getInt(1, 5);
        stretchDefault = styledAttributes.getInt(3, 0);
        persistedDefault = styledAttributes.getInt(0, stretchDefault);
        styledAttributes.recycle();
    }

    @Override
    protected View onCreateDialogView() {

        // Example: with no keys and no attributes, the range is 0 to 5, and the picker starts at
        // the stored int, or at 0 if nothing is stored.
        int value = this.valueDefault;
        int stretch = stretchDefault;

        if (valueKey != null) {
            value = getSharedPreferences().getInt(valueKey, valueDefault);
        }
        if (stretchKey != null) {
            stretch = getSharedPreferences().getInt(stretchKey, stretchDefault);
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.number_picker_dialog, null);

        numberPicker = view.findViewById(R.id.number_picker);
        // valueKey's int becomes the maximum and stretchKey's int the minimum. Both are reread on
        // every opening, so changes made elsewhere show up.
        numberPicker.setMaxValue(value);
        numberPicker.setMinValue(stretch);

        numberPicker.setValue(getPersistedInt(persistedDefault));
        numberPicker.setWrapSelectorWheel(false);

        EditText inputField = numberPicker.findViewById(R.id.numberpicker_input);

        // The text field inside the picker gets no cursor and no focus, so input comes from the
        // wheel or the keys handled below rather than from typing.
        inputField.setCursorVisible(false);
        inputField.setFocusable(false);
        inputField.setFocusableInTouchMode(false);

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {
            // numberPicker is assigned in onCreateDialogView, which runs before the dialog can
            // close.
            persistInt(numberPicker.getValue());
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode,
                                 final KeyEvent event) {

                // Only ACTION_DOWN is handled: UP lowers the value by one, DOWN raises it, and
                // both consume the event. Key releases and other keys return false, leaving them
                // to default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            numberPicker.setValue(
                                    numberPicker.getValue() - 1);
                            return true;

                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            numberPicker.setValue(numberPicker.getValue() + 1);
                            return true;

                        default:
                            return false;
                    }
                }
                return false;
            }
        });
    }
}
