package com.norvidor.ble.fastcon.light.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

import cn.com.broadlink.blelight.interfaces.SimpleCallback;

import com.norvidor.ble.fastcon.light.R;

/**
 * Modal spinner with a message; toastShow turns it into a short result note, then closes it and
 * hands control back.
 */
public class BLProgressDialog extends Dialog {
    /** How long toastShow keeps its note on screen before the callback. */
    public static final long TOAST_TIME = 1000;

    private final ProgressBar mPbProgress;
    private final ImageView   mIvIcon;
    private final TextView    mTvMsg;

    private BLProgressDialog(Activity activity, @StringRes int msgRes) {
        super(activity, R.style.ViewDialog);
        setContentView(R.layout.dialog_progress);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mPbProgress = findViewById(R.id.pb_progress);
        mIvIcon = findViewById(R.id.iv_icon);
        mTvMsg = findViewById(R.id.tv_msg);
        mTvMsg.setText(msgRes);
    }

    public static BLProgressDialog createDialog(Activity activity) {
        return createDialog(activity, R.string.common_loading);
    }

    public static BLProgressDialog createDialog(Activity activity, @StringRes int msgRes) {
        return new BLProgressDialog(activity, msgRes);
    }

    /**
     * Shows text (if any) with icon (if not 0) in place of the spinner, then after TOAST_TIME
     * dismisses the dialog and calls callback with true.
     */
    public void toastShow(String text, int icon, final SimpleCallback<Boolean> callback) {
        if (text != null) {
            mTvMsg.setText(text);
        }
        if (icon != 0) {
            mPbProgress.setVisibility(View.GONE);
            mIvIcon.setVisibility(View.VISIBLE);
            mIvIcon.setImageResource(icon);
        }
        if (!isShowing()) {
            show();
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    dismiss();
                }
                if (callback != null) {
                    callback.onCallback(true);
                }
            }
        }, TOAST_TIME);
    }
}
