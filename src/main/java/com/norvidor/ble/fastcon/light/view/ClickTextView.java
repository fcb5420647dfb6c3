/*
 * Gives a clickable text view its feedback through alpha alone, recomputing opacity from the
 * enabled and pressed flags whenever its drawable state changes.
 */
package com.norvidor.ble.fastcon.light.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView used as a button: dimmed while pressed, faded while disabled.
 */
public class ClickTextView extends AppCompatTextView {
    private static final float ALPHA_PRESSED  = 0.7f;
    private static final float ALPHA_DISABLED = 0.4f;

    public ClickTextView(Context context) {
        this(context, null);
    }

    public ClickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        updateLook();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressing and enabling both refresh drawable state, so this one hook keeps the alpha
        // current; the disabled check runs first and wins over pressed.
        updateLook();
    }

    private void updateLook() {
        if (!isEnabled()) {
            setAlpha(ALPHA_DISABLED);
        } else {
            setAlpha(isPressed() ? ALPHA_PRESSED : 1f);
        }
    }
}
