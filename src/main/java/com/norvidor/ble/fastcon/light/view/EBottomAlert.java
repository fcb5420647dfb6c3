package com.norvidor.ble.fastcon.light.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.norvidor.ble.fastcon.light.R;

/**
 * Dialog that slides up from the bottom of the screen with a caller's content view.
 */
public class EBottomAlert {

    public static Dialog createAlert(Activity activity, View content) {
        Dialog dialog = new Dialog(activity, R.style.ViewBottomDialog);
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
        }
        return dialog;
    }

    /** Shows the dialog across the full width at the bottom. */
    public static void showFullBottom(Dialog dialog) {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }
}
