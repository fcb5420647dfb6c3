package com.norvidor.ble.fastcon.light.view;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.norvidor.ble.fastcon.light.R;

/**
 * Progress for devices that sleep (panels, sensors): tells the user to wake the device first.
 */
public class ESaveProgressDialog extends Dialog {
    private ESaveProgressDialog(Activity activity) {
        super(activity, R.style.ViewDialog);
        setContentView(R.layout.dialog_progress);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.tv_msg)).setText(R.string.view_save_wake_tip);
    }

    /** devType: the device being saved; every sleeping type gets the same wake-up hint. */
    public static ESaveProgressDialog createDialog(Activity activity, int devType) {
        return new ESaveProgressDialog(activity);
    }
}
