/*
 * Shows short toasts on an activity's UI thread, either as plain text or as a centered custom
 * layout with an icon above the message. All toasts go through the single static mToast, and each
 * call cancels the current one first, so a new message replaces the old one instead of queueing
 * behind it. Calls without a context use EAppUtils.getTopActivity.
 */
package com.norvidor.ble.fastcon.light.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.norvidor.ble.fastcon.light.R;

public final class EToastUtils {

    /**
     * Written only on the UI thread inside the posted runnables; cancel may read it from any
     * thread.
     */
    private static Toast mToast;

    public static void show(@StringRes final int resId) {
        show(EAppUtils.getTopActivity(), resId);
    }

    public static void show(final String msg) {
        show(EAppUtils.getTopActivity(), msg);
    }

    public static void show(final Context context, final int resId) {
        // The string is resolved on the calling thread before posting.
        show(context, context.getString(resId));
    }

    public static void show(final Context context, final String msg) {
        cancel();
        // A non-Activity context, including null, shows nothing.
        if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Also cancels a toast that an earlier call made after the cancel above.
                    cancel();
                   mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                    mToast.show();
                }
            });
        }
    }

    public static void cancel() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    public static void showSuccess() {
        showCustom(R.string.common_exe_success, R.mipmap.icon_success);
    }

    public static void showFail() {
        showCustom(R.string.common_exe_fail, R.mipmap.icon_fail);
    }

    public static void showWarning(@StringRes int strRes) {
        // Warnings reuse the failure icon with a message chosen by the caller.
        showCustom(strRes, R.mipmap.icon_fail);
    }

    public static void showCustom(@StringRes final int strRes, @DrawableRes final int iconRes) {
        cancel();
        // With no top activity, the toast is silently dropped.
        final Activity context = EAppUtils.getTopActivity();
        if (context != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancel();
                    View layout = LayoutInflater.from(context).inflate(R.layout.view_toast, null);
                    TextView tvToast = layout.findViewById(R.id.tv_msg);
                    tvToast.setText(EAppUtils.getString(strRes));
                    //左上右下
                    tvToast.setCompoundDrawablesRelativeWithIntrinsicBounds(0, iconRes, 0, 0);
                    mToast = new Toast(context);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                    mToast.setDuration(Toast.LENGTH_SHORT);
                    mToast.setView(layout);
                    mToast.show();
                }
            });
        }
    }
}
