/*
 * Runs a Bluetooth-assisted Wi-Fi setup with the SSID and password from the intent, listens for
 * results for two minutes, and lists each gateway that reports back along with its setup progress.
 * Results from the setup API are filtered to gateway types not already in storage, then passed to
 * the UI thread. There, mSentList is the one list shared by the adapter, the progress counter and
 * the back-button check. A config state of 4 marks a gateway as done, and it is then passed to
 * BLEControlHelper.onAddSucc. On timeout, a failure dialog opens if nothing was found; otherwise
 * the adapter switches to its timeout rendering.
 */
package com.norvidor.ble.fastcon.light.ui.dev;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.bleconfig.BLSBLEConfigApi;
import cn.com.broadlink.bleconfig.bean.BLEConfigCallbackInfo;
import cn.com.broadlink.bleconfig.bean.BLEConfigInfoV2;
import cn.com.broadlink.bleconfig.interfaces.OnBLEConfigCallback;
import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.ServerHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.MainActivity;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.me.MeVoiceServiceActivity;
import com.norvidor.ble.fastcon.light.util.BLSpanUtils;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DevAddGatewayActivity extends ETitleActivity {
    /**
     * Intent extra keys for the Wi-Fi SSID and password that initData reads and initView passes
     * into the setup request.
     */
    public static final String TAG_WIFI_SSID = "TAG_WIFI_SSID";
    public static final String TAG_WIFI_PWD = "TAG_WIFI_PWD";

    private RecyclerView mRvContent;
    private TextView mBtDone;
    private TextView mTvProgress;
    private TextView mTvTip;
    private MyAdapter mAdapter;
    /**
     * Backs the adapter directly, so adding an entry here and calling notifyDataSetChanged is
     * enough to show a new row. It is only changed inside runOnUiThread blocks.
     */
    private List<DeviceInfo> mSentList = new ArrayList<>();
    private Handler mHandler;
    private String mPwd;
    private String mSsid;

    /**
     * Created on the first failure and reused afterwards, so the repeated calls from row binding
     * re-show one dialog instead of stacking new ones.
     */
    private Dialog mFailDialog = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the setup run and the receive service so that results cannot reach this activity's
        // views after it is gone.
        BLSBLEConfigApi.stopDeviceConfig();
        BLSBLEConfigApi.stopBleReceiveService();
    }

    @Override
    protected void initData() {
        mHandler = new Handler();
        mSsid = getIntent().getStringExtra(TAG_WIFI_SSID);
        mPwd = getIntent().getStringExtra(TAG_WIFI_PWD);
    }

    @Override
    protected void initView() {
        mRvContent = findViewById(R.id.rv_content);
        mBtDone = findViewById(R.id.bt_done);
        mTvProgress = findViewById(R.id.tv_progress);
        mTvTip = findViewById(R.id.tv_tip);
        SpannableStringBuilder ssb = new BLSpanUtils()
                .append(getString(R.string.tip_dev_pwr_off_on_when_not_found))
                .appendSpace(5)
                .append(getString(R.string.device_tip_add_faq)).setUnderline().setBold().setForegroundColor(getColor(R.color.text_xxx))
                .setClickSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        EActivityStartHelper.build(mActivity, DevGatewayHelpActivity.class).navigation();
                    }
                })
                .create();
        mTvTip.setText(ssb);
        mTvTip.setMovementMethod(LinkMovementMethod.getInstance());
        mTvTip.setHighlightColor(getColor(android.R.color.transparent));
        mAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(this));
        mRvContent.addItemDecoration(EDividerUtil.getDefault(this, mSentList, true, 0, EConvertUtils.dip2px(mApplication, 10), 0, 0, 0));
        mRvContent.setAdapter(mAdapter);
        setTitle(R.string.device_add_device);
        mTvProgress.setText(String.format("%s0/0", getString(R.string.device_searching_rate)));

        // Builds the setup request from the SSID, password and the current server's hostId, plus
        // the broadcast key in hex form as the family key.
        BLEConfigInfoV2 bleConfigInfoV2 = new BLEConfigInfoV2(mSsid, mPwd, ServerHelper.getInstance().getCurrent().hostId);
        bleConfigInfoV2.setFamilyKey(EConvertUtils.bytes2HexStr(BLEControlHelper.getBroadcastKey()));
        // The receive service is started before the setup run so that replies from the run can be
        // received.
        BLSBLEConfigApi.startBleReceiveService();
        // The timeout is 2 * 60 * 1000 = 120000 ms, which is two minutes before onTimeout fires.
        BLSBLEConfigApi.startDeviceConfigWithInfoV2(bleConfigInfoV2, 2 * 60 * 1000, new OnBLEConfigCallback() {
            @Override
            public void onConfigResult(BLEConfigCallbackInfo bleConfigCallbackInfo) {
                // Results from non-gateway device types are dropped here, before any UI work.
                if (!BLEControlHelper.isGateway(bleConfigCallbackInfo.getType())) {
                    return;
                }

                String did = bleConfigCallbackInfo.getMac();
                // A gateway already saved in local storage is skipped so it never reappears in the
                // list or in the counter.
                if (StorageHelper.devQueryById(did) != null) {
                    ELogUtils.e("jyq_ble_config", "this gateway already added, skip it :" + did);
                    return;
                }

                // List and view changes happen only on the UI thread, so they stay ordered with
                // adapter binding.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The lookup uses the suffix rule in findByDid, so a new DeviceInfo is
                        // built only for a MAC not yet listed.
                        DeviceInfo temp = findByDid(mSentList, bleConfigCallbackInfo.getMac());
                        if (temp == null) {
                            temp = new DeviceInfo();
                            temp.type = bleConfigCallbackInfo.getType();
                            temp.did = did;
                            temp.mac = EAppUtils.did2Mac(temp.did);
                            temp.configState = bleConfigCallbackInfo.getState();
                            temp.token = bleConfigCallbackInfo.getToken();
                            temp.name = BLEControlHelper.genDefaultName(temp);
                            // A new entry gets a fixed address of 0xFF and version "1.0.0"; its
                            // name comes from BLEControlHelper based on the fields set above.
                            temp.addr = 0xFF;
                            temp.version = "1.0.0";

                            mSentList.add(temp);
                            mAdapter.notifyDataSetChanged();
                            // Recomputes the counter so the total goes up by one, for example from
                            // "0/0" to "0/1".
                            refreshFoundInfo();
                        } else {
                            // Matching is by suffix, the same rule findByDid uses.
                            if (temp.did.endsWith(bleConfigCallbackInfo.getMac())) {
                                temp.token = bleConfigCallbackInfo.getToken();
                                // A nonzero error code is stored in configState in place of the
                                // state, and the rest of this update is skipped. A negative value
                                // makes the row render as failed.
                                if (bleConfigCallbackInfo.getErrCode() != 0) {
                                    temp.configState = bleConfigCallbackInfo.getErrCode();
                                    mAdapter.notifyDataSetChanged();
                                    return;
                                }
                                // Rows are refreshed only when the state actually changes, which
                                // avoids rebinding on repeated identical reports.
                                if (bleConfigCallbackInfo.getState() != temp.configState) {
                                    temp.configState = bleConfigCallbackInfo.getState();
                                    mAdapter.notifyDataSetChanged();
                                }
                                // state 4: the gateway finished configuration and gets added
                                if (bleConfigCallbackInfo.getState() == 4) {
                                    // configState was already set to 4 above, so the counter now
                                    // includes this gateway.
                                    refreshFoundInfo();
                                    // order is the current device count and orderInAll is one
                                    // more. For example, with 3 devices order is 3 and orderInAll
                                    // is 4.
                                    temp.order = BLEControlHelper.getInstance().getDevList().size();
                                    temp.orderInAll = BLEControlHelper.getInstance().getDevList().size() + 1;
                                    temp.createTime = System.currentTimeMillis();
                                    BLEControlHelper.getInstance().onAddSucc(temp);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onTimeout() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no rows at all, the run failed outright; otherwise rows are kept
                        // and each row reflects the timeout when it is bound.
                        if (mAdapter.getItemCount() == 0) {
                            showFailDialog();
                        } else {
                            mAdapter.setTimeout(true);
                        }
                    }
                });
            }

            @Override
            public void onStopped() {

            }
        });
    }

    /**
     * Stops the setup run before showing the dialog. Each call after the first only re-shows the
     * existing dialog, and only if it is not already visible.
     */
    private void showFailDialog() {
        BLSBLEConfigApi.stopDeviceConfig();
        BLSBLEConfigApi.stopBleReceiveService();
        if (mFailDialog == null) {
            mFailDialog = EAlertUtils.showSimpleCancelDialog(getString(R.string.device_add_wifi_error_timeout), getString(R.string.device_add_wifi_error_device_timeout),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The first button returns to the Wi-Fi setup screen and the second
                            // goes to the main screen. Both call super.back(), which skips this
                            // class's unfinished-add confirmation.
                            EActivityStartHelper.build(mActivity, DevConfigWifiActivity.class).navigation();
                            DevAddGatewayActivity.super.back();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EActivityStartHelper.build(mActivity, MainActivity.class).navigation();
                            DevAddGatewayActivity.super.back();
                        }
                    });
        } else {
            if (!mFailDialog.isShowing()) {
                mFailDialog.show();
            }
        }
    }

    /**
     * Returns the first entry whose did ends with the given string, or null when none match or the
     * list is empty.
     */
    private DeviceInfo findByDid(Collection<DeviceInfo> list, String did) {
        for (DeviceInfo info : list) {
            if (info.did.endsWith(did)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Counts entries in state 4 against all entries. For example, three entries with two at state
     * 4 show the searching label followed by "2/3".
     */
    private void refreshFoundInfo() {
        int count = 0;
        for (DeviceInfo info : mSentList) {
            if (info.configState == 4) {
                count++;
            }
        }
        mTvProgress.setText(String.format("%s%d/%d", getString(R.string.device_searching_rate), count, mSentList.size()));
    }

    @Override
    protected void setListener() {
        // Opens the voice service screen with FLAG_IS_FROM_ADD set to true, then finishes this
        // screen.
        mBtDone.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                EActivityStartHelper.build(mActivity, MeVoiceServiceActivity.class)
                        .withBoolean("FLAG_IS_FROM_ADD", true)
                        .navigation();
                finish();
            }
        });
    }

    @Override
    protected void back() {
        // Leaving is immediate when nothing was found or every gateway is done; otherwise the
        // user must confirm first.
        boolean allDone = true;
        for (DeviceInfo info : mSentList) {
            allDone &= info.configState == 4;
        }
        if (allDone) {
            super.back();
        } else {
            // Confirming calls finish() directly, while the setup run itself is stopped in
            // onDestroy.
            EAlertUtils.showSimpleCancelDialog(getString(R.string.alert_add_dev_not_completed), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_add_dev;
    }

    /**
     * Built over mSentList itself, so its mBeans are the same entries that the callbacks change.
     */
    class MyAdapter extends EBaseRecyclerAdapter<DeviceInfo> {
        private boolean isTimeout = false;

        public MyAdapter() {
            super(mSentList, R.layout.item_dev_gateway);
        }

        public boolean isTimeout() {
            return isTimeout;
        }

        /**
         * Rebinds every row so that each one picks up the timeout rendering at once.
         */
        public void setTimeout(boolean timeout) {
            isTimeout = timeout;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            DeviceInfo bean = mBeans.get(position);
            holder.setText(R.id.tv_name, bean.name);
            holder.setImageResource(R.id.iv_type, bean.parseIcon());
            holder.setVisible(R.id.tv_pair, true);
            // In timeout mode the spinner is hidden on every row. Rows not at state 4 get the fail
            // icon and trigger the failure dialog, while their step text stays as bound.
            if (isTimeout) {
                holder.setVisible(R.id.progress_bar, false);
                if (bean.configState != 4) {
                    holder.setTextViewDrawable(R.id.tv_pair, R.mipmap.icon_fail_small, 0, 0, 0);
                    showFailDialog();
                }
                return;
            }

            // A negative state is an error code stored by the callback, and it is shown as a
            // failure no matter which step was reached.
            if (bean.configState < 0) {
                holder.setVisible(R.id.progress_bar, false);
                holder.setTextViewDrawable(R.id.tv_pair, R.mipmap.icon_fail_small, 0, 0, 0);
                showFailDialog();
                return;
            }

            // States 0 and 1 share the first step text. Any value above 4 only leaves tv_pair
            // visible with whatever it last showed.
            switch (bean.configState) {
                case 0:
                case 1:
                    holder.setVisible(R.id.progress_bar, true);
                    holder.setText(R.id.tv_pair, getString(R.string.config_gateway_step1));
                    break;
                case 2:
                    holder.setVisible(R.id.progress_bar, true);
                    holder.setText(R.id.tv_pair, getString(R.string.config_gateway_step2));
                    break;
                case 3:
                    holder.setVisible(R.id.progress_bar, true);
                    holder.setText(R.id.tv_pair, getString(R.string.config_gateway_step3));
                    break;
                case 4:
                    holder.setVisible(R.id.progress_bar, false);
                    holder.setText(R.id.tv_pair, getString(R.string.config_gateway_step4));
                    holder.setTextViewDrawable(R.id.tv_pair, R.mipmap.icon_succ_small, 0, 0, 0);
                    break;
            }
        }
    }
}
