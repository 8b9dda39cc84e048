package com.lorrirex.stockrefill;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The overlay that on_load_progress inflates: a spinner and a message over the form, hidden
 * until shown.
 */
public class ProgressUi extends LinearLayout {

    private TextView tvMessage;

    public ProgressUi(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        tvMessage = findViewById(R.id.tvProgressMessage);
        hide();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setMessage(String message) {
        tvMessage.setText(message);
    }
}
