package com.norvidor.ble.fastcon.light.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.norvidor.ble.fastcon.light.R;

/**
 * Progress while a device is set; when no reply comes (showFailView) it asks whether the device
 * reacted: the first button accepts without a reply, the second retries.
 */
public class ELightProgressDialog extends Dialog {
    private final View mLlProgress;
    private final View mLlFail;

    private ELightProgressDialog(Activity activity, @StringRes int questionRes,
                                 OnSingleClickListener accept, OnSingleClickListener retry) {
        super(activity, R.style.ViewDialog);
        setContentView(R.layout.dialog_light_progress);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mLlProgress = findViewById(R.id.ll_progress);
        mLlFail = findViewById(R.id.ll_fail);
        ((TextView) findViewById(R.id.tv_question)).setText(questionRes);
        findViewById(R.id.tv_accept).setOnClickListener(accept);
        findViewById(R.id.tv_retry).setOnClickListener(retry);
        showFailView(false);
    }

    public static ELightProgressDialog createDialog(Activity activity, OnSingleClickListener accept, OnSingleClickListener retry) {
        return createDialog(activity, R.string.view_light_flash_question, accept, retry);
    }

    public static ELightProgressDialog createDialog(Activity activity, @StringRes int questionRes,
                                                    OnSingleClickListener accept, OnSingleClickListener retry) {
        return new ELightProgressDialog(activity, questionRes, accept, retry);
    }

    /** true: the question with its two buttons; false: the spinner. */
    public void showFailView(boolean show) {
        mLlFail.setVisibility(show ? View.VISIBLE : View.GONE);
        mLlProgress.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
