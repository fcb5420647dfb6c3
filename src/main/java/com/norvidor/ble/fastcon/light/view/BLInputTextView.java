/*
 * Inflates view_input_text into this layout and wraps its EditText and eye ImageView. mShowText is
 * the one flag the eye click toggles, and updateInputType applies it to both the input type and
 * the icon. The android:hint attribute from XML is copied onto the inner EditText.
 */
package com.norvidor.ble.fastcon.light.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvidor.ble.fastcon.light.R;

/**
 * Password input row: the text is hidden until the eye icon shows it.
 */
public class BLInputTextView extends LinearLayout {
    private final EditText  mEtInput;
    private final ImageView mIvEye;
    private       boolean   mShowText = false;

    public BLInputTextView(Context context) {
        this(context, null);
    }

    public BLInputTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_input_text, this, true);
        mEtInput = findViewById(R.id.et_input);
        mIvEye = findViewById(R.id.iv_eye);
        if (attrs != null) {
            // Only android:hint is read, so index 0 is that single requested attribute; recycle
            // returns the TypedArray to the pool.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            mEtInput.setHint(a.getText(0));
            a.recycle();
        }
        mIvEye.setOnClickListener(new OnSingleClickListener(100) {
            @Override
            public void doOnClick(View v) {
                mShowText = !mShowText;
                updateInputType();
            }
        });
        // Run once in the constructor so the field starts hidden with the matching icon.
        updateInputType();
    }

    private void updateInputType() {
        mEtInput.setInputType(InputType.TYPE_CLASS_TEXT | (mShowText
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // The selection is put back at the end so toggling leaves the cursor after the last
        // character.
        mEtInput.setSelection(mEtInput.getText().length());
        mIvEye.setImageResource(mShowText ? R.mipmap.icon_pwd_show : R.mipmap.icon_pwd_hide);
    }

    public String getText() {
        return mEtInput.getText().toString();
    }

    public void setText(String text) {
        mEtInput.setText(text);
        // The cursor is moved to the end so typing continues after the given text.
        mEtInput.setSelection(mEtInput.getText().length());
    }
}
