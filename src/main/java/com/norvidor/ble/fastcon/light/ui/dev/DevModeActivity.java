/*
 * Builds a list of preset light modes for a device type and turns a tapped mode into a BLE
 * command. initData works out from the type number whether warm/cool presets and colour presets
 * apply, and fills mModeList, which the adapter shows directly. sendMode chooses a control kind
 * and command bytes: colour first, then colour temperature, else plain brightness. The target is
 * picked in order: the single device if one was passed, then a non-empty batch list, otherwise the
 * room id.
 */
package com.norvidor.ble.fastcon.light.ui.dev;

import android.graphics.Color;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Light modes: preset brightness / colour temperature / colour. The list follows what the light
 * type can show; a tap sends the mode to the one light (FLAG_DATA), the batch list (FLAG_BATCH)
 * or else the room/group (FLAG_ROOM_ID).
 */
public class DevModeActivity extends ETitleActivity {
    public static final String FLAG_TYPE = "FLAG_TYPE";
    public static final String FLAG_ROOM_ID = "FLAG_ROOM_ID";
    public static final String FLAG_BATCH = "FLAG_BATCH";
    public static final String FLAG_DATA = "FLAG_DATA";

    /** Colour-temperature value meaning "no colour temperature" (brightness only). */
    private static final int NO_CW = -1;

    private RecyclerView mRvContent;
    private MyAdapter mAdapter;
    private List<ModeBean> mModeList = new ArrayList<>();
    /**
     * Set only when one light is targeted; when present it takes priority over the batch list and
     * room id in sendMode.
     */
    private DeviceInfo mDevInfo;
    private ArrayList<DeviceInfo> mDevList;
    private int mType;
    private int mRoomId;

    /**
     * Fixed preset; name is a string resource id shown by the adapter.
     */
    static class ModeBean {
        final int name;
        final int lightness;
        /** Warm share 0..255 (255 = warmest), or NO_CW. */
        final int w;
        /** RGB colour, 0 = white light. */
        final int color;

        ModeBean(int name, int lightness, int w, int color) {
            this.name = name;
            this.lightness = lightness;
            this.w = w;
            this.color = color;
        }
    }

    @Override
    protected void initData() {
        mDevInfo = getIntent().getParcelableExtra(FLAG_DATA);
        mDevList = getIntent().getParcelableArrayListExtra(FLAG_BATCH);
        // With no type extra the default falls in both the cw and rgb lists below, so all six
        // modes are listed.
        mType = getIntent().getIntExtra(FLAG_TYPE, 43956);
        mRoomId = getIntent().getIntExtra(FLAG_ROOM_ID, 0);

        // The two flags are independent: a type in both lists gets six modes, a type in neither
        // gets only the three brightness-only presets.
        boolean cw = mType == 43956 || mType == 43957 || mType == 43754 || mType == 43709;
        boolean rgb = mType == 43956 || mType == 43168 || mType == 43169 || mType == 43709;
        if (cw) {
            // w is the warm share, so 64 is sent as warm 64 and cool 191 (255 - 64) by sendMode.
            mModeList.add(new ModeBean(R.string.device_mode_reading, 127, 64, 0));
            mModeList.add(new ModeBean(R.string.device_mode_relax, 80, 200, 0));
            mModeList.add(new ModeBean(R.string.device_mode_night, 10, 255, 0));
        } else {
            mModeList.add(new ModeBean(R.string.device_mode_reading, 127, NO_CW, 0));
            mModeList.add(new ModeBean(R.string.device_mode_relax, 64, NO_CW, 0));
            mModeList.add(new ModeBean(R.string.device_mode_night, 10, NO_CW, 0));
        }
        // Colour presets carry NO_CW, and sendMode checks colour before w, so they always take the
        // colour branch.
        if (rgb) {
            mModeList.add(new ModeBean(R.string.device_mode_cinema, 40, NO_CW, Color.rgb(0, 0, 255)));
            mModeList.add(new ModeBean(R.string.device_mode_party, 127, NO_CW, Color.rgb(255, 0, 255)));
            mModeList.add(new ModeBean(R.string.device_mode_romantic, 60, NO_CW, Color.rgb(255, 40, 80)));
        }
    }

    @Override
    protected void initView() {
        setTitle(R.string.device_mode);
        mRvContent = findViewById(R.id.rv_content);
        mAdapter = new MyAdapter();
        // Single-select mode lets only the tapped row show its tv_state mark.
        mAdapter.setSingleSelectMode(true);
        mRvContent.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvContent.setAdapter(mAdapter);
    }

    @Override
    protected void setListener() {
        mAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int viewType) {
                // Marks the tapped row, then sends its mode; a tap on the row already selected
                // sends the mode again.
                mAdapter.selectPosition(position);
                sendMode(mAdapter.getItem(position));
            }
        });
    }

    private void sendMode(ModeBean mode) {
        int r = Color.red(mode.color);
        int g = Color.green(mode.color);
        int b = Color.blue(mode.color);
        int ctrlType;
        byte[] cmd;
        // Example: cinema has colour (0, 0, 255), so r = 0, g = 0, b = 255 and lightness 40 go to
        // colorCommand unless the type is 43709.
        if (mode.color != 0) {
            ctrlType = mType == 43709 ? DevCtrlActivity.CTRL_TYPE_RGB_COLOR : DevCtrlActivity.CTRL_TYPE_COLOR;
            // For type 43709 the command carries only r, g and b; the mode's lightness reaches the
            // device info as rgbLightness below, not this command.
            if (mType == 43709) {
                cmd = EConvertUtils.hexStr2Bytes(BLSBleLight.generateComposeCommandWithState(r, g, b));
            } else {
                cmd = BLEControlHelper.colorCommand(true, mode.lightness, r, g, b);
            }
        } else if (mode.w != NO_CW) {
            ctrlType = DevCtrlActivity.CTRL_TYPE_CW;
            cmd = EConvertUtils.hexStr2Bytes(BLSBleLight.generateLightCommandWithState(true, mode.lightness, mode.w, 255 - mode.w));
        } else {
            // Reached only when colour is 0 and w is NO_CW: power on at the mode's lightness.
            ctrlType = DevCtrlActivity.CTRL_TYPE_PWR_AND_LIGHTNESS;
            cmd = EConvertUtils.hexStr2Bytes(BLSBleLight.generateBatchLightCommandWithState(true, mode.lightness));
        }

        // The single path updates the DeviceInfo in place and hands it with ctrlType to
        // controlLightSingle; the batch and group paths send cmd instead.
        if (mDevInfo != null) {
            mDevInfo.pwr = 1;
            // Only the RGB-colour path writes rgbPwr and rgbLightness; every other mode writes
            // lightness.
            if (ctrlType == DevCtrlActivity.CTRL_TYPE_RGB_COLOR) {
                mDevInfo.rgbPwr = 1;
                mDevInfo.rgbLightness = mode.lightness;
            } else {
                mDevInfo.lightness = mode.lightness;
            }
            // Colour and warm share are written only when the mode sets them, so the light's other
            // stored values stay as they were.
            if (mode.color != 0) {
                mDevInfo.r = r;
                mDevInfo.g = g;
                mDevInfo.b = b;
            }
            if (mode.w != NO_CW) {
                mDevInfo.w = mode.w;
            }
            BLEControlHelper.getInstance().controlLightSingle(mDevInfo, ctrlType, 0);
        } else if (mDevList != null && !mDevList.isEmpty()) {
            BLEControlHelper.getInstance().controlLightBatch(mDevList, cmd, 0);
        } else {
            // Used when neither a device nor a non-empty batch was passed; mRoomId is 0 if
            // FLAG_ROOM_ID was absent.
            BLEControlHelper.getInstance().controlLightGroupWithRemote(mRoomId, cmd, 0);
        }
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_dev_mode;
    }

    /**
     * Backed by mModeList itself, reusing the item_location row layout.
     */
    class MyAdapter extends EBaseRecyclerAdapter<ModeBean> {

        public MyAdapter() {
            super(mModeList, R.layout.item_location);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.setText(R.id.tv_name, getString(getItem(position).name));
            holder.setVisible(R.id.tv_state, isSelected(position));
        }
    }
}
