package com.norvidor.ble.fastcon.light.ui.dev;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;

/**
 * Help for adding a gateway: what to check when none is found or set-up fails.
 */
public class DevGatewayHelpActivity extends ETitleActivity {

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        setTitle(R.string.device_tip_add_faq);
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_dev_gateway_help;
    }
}
