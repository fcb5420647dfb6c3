/*
 * Shows help and sends user feedback through a mail app. When send is tapped, the trimmed text is
 * checked: empty text shows a toast and nothing is sent. Otherwise a mailto SENDTO intent is
 * built, with the text as body and a subject that contains the app's version name, and it opens
 * through a chooser. When no app can take it, the user gets a toast instead.
 */
package com.norvidor.ble.fastcon.light.ui.me;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvidor.ble.fastcon.light.BuildConfig;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;

/**
 * Help and feedback: the help text, and feedback sent by the phone's mail app.
 */
public class MeHelpActivity extends ETitleActivity {
    /** Placeholder address of the feedback mailbox. */
    public static final String FEEDBACK_MAIL = "feedback@support.example";

    private EditText mEtFeedback;
    private TextView mTvSend;

    @Override
    protected int provideLayout() {
        return R.layout.activity_me_help;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        setTitle(R.string.common_third_party_help);
        mEtFeedback = findViewById(R.id.et_feedback);
        mTvSend = findViewById(R.id.tv_send);
    }

    @Override
    protected void setListener() {
        mTvSend.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Text of only spaces counts as empty, so the toast is shown and nothing is sent.
                String text = mEtFeedback.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    EToastUtils.show(R.string.toast_feedback_null);
                    return;
                }
                // SENDTO with a mailto URI offers only apps that handle mail, not every app that
                // can share text.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_MAIL));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.me_feedback_subject, BuildConfig.VERSION_NAME));
                intent.putExtra(Intent.EXTRA_TEXT, text);
                try {
                    // If starting the chooser throws, the error is caught and the user sees the
                    // no-mail toast instead of a crash.
                    startActivity(Intent.createChooser(intent, getString(R.string.me_feedback_send)));
                } catch (Exception e) {
                    EToastUtils.show(R.string.me_feedback_no_mail);
                }
            }
        });
    }
}
