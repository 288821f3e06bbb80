package com.github.angads25.toggle;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.github.angads25.toggle.interfaces.OnToggledListener;

/**
 * Stand-in for the toggle library's switch, which no registry here serves: a labelled on/off
 * switch. A tap flips it and tells the listener; setOn sets it without telling.
 */
public class LabeledSwitch extends TextView {
    private boolean isOn;
    private OnToggledListener onToggledListener;

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (64 * getResources().getDisplayMetrics().density));
        setClickable(true);
        show();
    }

    public void setOn(boolean on) {
        isOn = on;
        show();
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOnToggledListener(OnToggledListener onToggledListener) {
        this.onToggledListener = onToggledListener;
    }

    @Override
    public boolean performClick() {
        setOn(!isOn);
        boolean handled = super.performClick();
        if (onToggledListener != null) {
            onToggledListener.onSwitched(this, isOn);
        }
        return handled;
    }

    private void show() {
        setText(isOn ? "ON" : "OFF");
        setTextColor(isOn ? Color.WHITE : Color.BLACK);
        setBackgroundColor(isOn ? 0xFF2E7D32 : 0xFFBDBDBD);
    }
}
