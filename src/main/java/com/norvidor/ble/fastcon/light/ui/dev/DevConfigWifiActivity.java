/*
 * Collects the Wi-Fi network name and password needed to add a gateway. Each resume fills the name
 * from the current connection and restores any password saved for it. The Next button is enabled
 * only while the name field is non-empty. Next saves the password under the name, requires
 * Bluetooth to be on, then opens DevAddGatewayActivity with both values and closes this screen.
 */
package com.norvidor.ble.fastcon.light.ui.dev;

import android.content.Intent;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.ServerInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.ServerHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.BLNetworkUtils;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.view.BLInputTextView;
import com.norvidor.ble.fastcon.light.view.ClickTextView;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class DevConfigWifiActivity extends ETitleActivity {

    private EditText mSsidText;
    private ImageView mChangeWifi;
    private BLInputTextView mInputPassword;
    private ClickTextView mBtnNext;
    private List<ServerInfo> mServerList = new ArrayList<>();

    @Override
    protected void initData() {
        mServerList.addAll(ServerHelper.getInstance().getList());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so returning from the system Wi-Fi settings picks up the newly
        // joined network.
        String ssid = BLNetworkUtils.wifiSSID(mActivity);

        // With no name detected, the fields and button keep their current state.
        if (!TextUtils.isEmpty(ssid)) {
            mSsidText.setText(ssid);
            mBtnNext.setEnabled(true);
            String wifiPwd = StorageHelper.readWifiPwdGlobal(ssid);
            // A saved password overwrites the field only when one exists for this name.
            if (!TextUtils.isEmpty(wifiPwd)) {
                mInputPassword.setText(wifiPwd);
            }
        }
    }

    @Override
    protected void initView() {
        mSsidText = findViewById(R.id.ssid_text);
        mChangeWifi = findViewById(R.id.change_wifi);
        mInputPassword = findViewById(R.id.input_password);
        mBtnNext = findViewById(R.id.btn_next);


        setTitle(getString(R.string.dev_title_select_net));
        setRegion();
        mSsidText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty name enables Next, including one typed by hand.
                mBtnNext.setEnabled(!TextUtils.isEmpty(s));
            }
        });
    }

    @Override
    protected void setListener() {
        mChangeWifi.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // Opens the system settings; the network chosen there is read back in onResume.
                startActivity(wifiSettingsIntent);
            }
        });

        mBtnNext.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String ssid = mSsidText.getText().toString();
                String pwd = mInputPassword.getText();

                // Saved before the Bluetooth check, so the password is kept even when the check
                // fails and no screen opens.
                StorageHelper.saveWifiPwdGlobal(ssid, pwd);

                if (!BLEControlHelper.getInstance().checkBluetoothEnable()) {
                    // The screen stays open when Bluetooth is off.
                    return;
                }
                // 跳转到添加网关
                EActivityStartHelper.build(mActivity, DevAddGatewayActivity.class)
                        .withString("TAG_WIFI_SSID", ssid)
                        .withString("TAG_WIFI_PWD", pwd)
                        .navigation();
                // Closed after launching, so going back from gateway setup skips this screen.
                finish();
            }
        });
    }

    private void setRegion() {
    }


    @Override
    protected int provideLayout() {
        return R.layout.activity_smart_config_wifi_info;
    }
}
