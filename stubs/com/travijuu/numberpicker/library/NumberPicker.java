// Stand-in for travijuu's NumberPicker (not served here): a number field whose value getValue
// reads; an empty field is 0.
package com.travijuu.numberpicker.library;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class NumberPicker extends EditText {
    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public int getValue() {
        String text = getText().toString().trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }
}
