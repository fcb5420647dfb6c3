/*
 * Screen that shows the MAC and IP address that UdpShareHelper currently holds, with a send
 * button. A click shows a progress dialog, then builds and sends the share on the app's background
 * executor. The result comes back on the UI thread: success shows a toast and closes the screen,
 * and failure shows a toast and keeps the screen open.
 */
package com.norvidor.ble.fastcon.light.share;

import android.view.View;
import android.widget.TextView;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.helper.ShareDataHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.BLProgressDialog;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;

/**
 * Sends the current family's share (control permission, the share-time setting) to the phone
 * found on the LAN.
 */
public class ShareSelectLocationActivity extends ETitleActivity {

    private TextView         mTvName;
    private TextView         mTvSend;
    private BLProgressDialog mProgressDialog;

    @Override
    protected int provideLayout() {
        return R.layout.activity_share_select_location;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        setTitle(R.string.share_lan_title);
        mTvName = findViewById(R.id.tv_name);
        mTvSend = findViewById(R.id.tv_send);
        // The label reads UdpShareHelper's singleton once, when the view is set up.
        mTvName.setText(getString(R.string.share_lan_target, UdpShareHelper.getInstance().getFoundDevMac(),
                UdpShareHelper.getInstance().getFoundDevIp()));
        // Created once and reused for every click.
        mProgressDialog = BLProgressDialog.createDialog(mActivity);
    }

    @Override
    protected void setListener() {
        mTvSend.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mProgressDialog.show();
                EBaseApplication.FULL_TASK_EXECUTOR.execute(() -> {
                    // sendShare returns its result synchronously, so it runs off the UI thread.
                    final boolean ok = UdpShareHelper.getInstance().sendShare(ShareDataHelper.generateSingle(false));
                    // The dialog and the toasts must be handled on the UI thread.
                    runOnUiThread(() -> {
                        mProgressDialog.dismiss();
                        if (ok) {
                            EToastUtils.show(R.string.share_lan_success);
                            // The screen closes only on success; after a failure it stays open, so
                            // the send can be tried again.
                            back();
                        } else {
                            EToastUtils.show(R.string.share_lan_fail);
                        }
                    });
                });
            }
        });
    }
}
