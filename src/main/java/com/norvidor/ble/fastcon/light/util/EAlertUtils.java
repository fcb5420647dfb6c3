/*
 * Builds and shows alert dialogs on the top activity along one shared path. Most overloads resolve
 * their button texts from string resources and funnel into the six-argument showSimpleDialog. When
 * no activity is on top, a toast with the message is shown instead and null is returned.
 * showToastDialog adds an auto-dismiss after one second through a statically shared timer, so
 * showing a new one cancels the pending timeout of the earlier one.
 */
package com.norvidor.ble.fastcon.light.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.norvidor.ble.fastcon.light.R;

import java.util.Timer;
import java.util.TimerTask;

public class EAlertUtils {

    /**
     * Timer of the latest showToastDialog call; replacing it cancels the previous timer, so at
     * most one such timeout is pending.
     */
    private static Timer                      sDismissTimer;


    /**
     * Shows a one-button confirm dialog that closes itself after 1000 ms. The callback runs once,
     * either from the tap with its button index or from the timeout with which set to 0. If no
     * activity is available, dialog is null and only a toast appears, yet the callback still fires
     * after the timeout with a null dialog.
     */
    public static AlertDialog showToastDialog(String message ,DialogInterface.OnClickListener callback) {
        final Timer dismissTimer = new Timer();
        AlertDialog dialog = showSimpleDialog(message,  EAppUtils.getTopActivity().getString(R.string.common_sure), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tap cancels this dialog's pending timer, so the timeout does not dismiss again
                // or call the callback a second time.
                if(dialog != null) dialog.dismiss();
                dismissTimer.cancel();
                if (callback != null) {
                    callback.onClick(dialog, which);
                }
            }
        }, null);
        // Cancelling the previous timer here means an older dialog that is still showing will not
        // be dismissed by its own timeout.
        if (sDismissTimer != null) {
            sDismissTimer.cancel();
        }
        sDismissTimer = dismissTimer;
        // Timer tasks run on the timer's own background thread, so the dismissal cannot touch the
        // dialog directly from here.
        sDismissTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timeout is handed to the main thread, where the callback may touch the UI.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if(dialog != null) dialog.dismiss();
                    if (callback != null) {
                        callback.onClick(dialog, 0);
                    }
                });
            }
        }, 1000);
        return dialog;
    }

    /**
     * Only the confirm button is given text and a listener.
     */
    public static AlertDialog showSimpleDialog(String message, DialogInterface.OnClickListener listener) {
        return showSimpleDialog(message, EAppUtils.getTopActivity().getString(R.string.common_sure), null, listener, null);
    }

    /**
     * Confirm and cancel buttons, with a listener only on confirm; the cancel button closes the
     * dialog without any callback.
     */
    public static AlertDialog showSimpleCancelDialog(String message, DialogInterface.OnClickListener listener) {
        return showSimpleDialog(message, EAppUtils.getTopActivity().getString(R.string.common_sure), EAppUtils.getTopActivity().getString(R.string.common_cancel), listener, null);
    }

    /**
     * Confirm and cancel, each with its own listener; this shares its name with the one-button
     * overload, so the number of arguments picks the behavior.
     */
    public static AlertDialog showSimpleDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        return showSimpleDialog(message, EAppUtils.getTopActivity().getString(R.string.common_sure), EAppUtils.getTopActivity().getString(R.string.common_cancel), positiveListener, negativeListener);
    }

    public static AlertDialog showSimpleCancelDialog(String title, String message, DialogInterface.OnClickListener listener) {
        return showSimpleDialog(title, message, EAppUtils.getTopActivity().getString(R.string.common_sure), EAppUtils.getTopActivity().getString(R.string.common_cancel), listener, null);
    }

    public static AlertDialog showSimpleCancelDialog(String title, String message, DialogInterface.OnClickListener positiveListener,DialogInterface.OnClickListener negativeListener) {
        return showSimpleDialog(title, message, EAppUtils.getTopActivity().getString(R.string.common_sure), EAppUtils.getTopActivity().getString(R.string.common_cancel), positiveListener, negativeListener);
    }

    /**
     * positiveText is a string resource id, resolved through the top activity before the dialog is
     * built.
     */
    public static AlertDialog showSimpleDialog(String message, int positiveText, DialogInterface.OnClickListener listener) {
        return showSimpleDialog(message, EAppUtils.getTopActivity().getString(positiveText), null, listener, null);
    }

    public static AlertDialog showSimpleDialog(String message, int positiveText, int negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        return showSimpleDialog(message, EAppUtils.getTopActivity().getString(positiveText), EAppUtils.getTopActivity().getString(negativeText), positiveListener, negativeListener);
    }

    public static AlertDialog showSimpleDialog(String title, String message, int positiveText, int negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        return showSimpleDialog(title, message, EAppUtils.getTopActivity().getString(positiveText), EAppUtils.getTopActivity().getString(negativeText), positiveListener, negativeListener);
    }

    public static AlertDialog showSimpleDialog(String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        return showSimpleDialog(null, message, positiveText, negativeText, positiveListener, negativeListener);
    }

    /**
     * Common builder for the two-button overloads. getTopActivityOrApp may give the application
     * context, which cannot host a dialog, so that case falls back to a toast and returns null.
     * The dialog cannot be cancelled by back or an outside tap, so a button press is the only way
     * out unless the caller dismisses it.
     */
    public static AlertDialog showSimpleDialog(String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        Context activity = EAppUtils.getTopActivityOrApp();
        if (!(activity instanceof Activity)) {
            EToastUtils.show(message);
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setCancelable(false)
                .create();
        // Buttons are created only when the dialog is shown, so show must come before getButton or
        // the styling calls would find no button.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.selector_trans);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.selector_trans);
        return dialog;
    }


    /**
     * Three-button variant of the builder above; it adds a neutral button with its own text and
     * listener, styled the same way after show.
     */
    public static AlertDialog showSimpleDialog(String title, String message, String positiveText,String neutralText, String negativeText, DialogInterface.OnClickListener positiveListener,DialogInterface.OnClickListener neutralListener,DialogInterface.OnClickListener negativeListener) {
        Context activity = EAppUtils.getTopActivityOrApp();
        if (!(activity instanceof Activity)) {
            EToastUtils.show(message);
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setNeutralButton(neutralText, neutralListener)
                .setCancelable(false)
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.selector_trans);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.selector_trans);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setBackgroundResource(R.drawable.selector_trans);
        return dialog;
    }


}
