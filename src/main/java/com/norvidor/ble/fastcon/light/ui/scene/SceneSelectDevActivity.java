/*
 * Lists the devices in the chosen room that can be added to a room scene, then opens the
 * scene-content screen for the device picked. FLAG_IS_PANEL chooses between toggle-type panels and
 * ordinary devices. getDevList builds mDevList from storage and drops devices whose did is in
 * FLAG_SELECTED_DID_LIST; in panel mode it also drops devices outside the room's floor. A row tap
 * opens the content screen unless the device's stored scenes have reached its limit. Returned
 * RESULT_OK results are passed back and close the screen, except in panel mode for a type-0 scene,
 * where the Done button saves the scene instead.
 */
package com.norvidor.ble.fastcon.light.ui.scene;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.RoomCacheHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomSceneChange;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.ClickTextView;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.TopMiddlePopup;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SceneSelectDevActivity extends ETitleActivity {

    public static final String FLAG_IS_PANEL          = "FLAG_IS_PANEL";
    public static final String FLAG_SELECTED_DID_LIST = "FLAG_SELECTED_DID_LIST";
    public static final String FLAG_DATA              = "FLAG_DATA";

    private MyAdapter mAdapter;

    /**
     * Shared with the adapter and the divider decoration, so getDevList clears and refills this
     * same list instead of assigning a new one.
     */
    private List<DeviceInfo>  mDevList               = new ArrayList<>();
    private RoomInfo          mCurRoom;
    private ClickTextView     mTvNext;
    private RecyclerView      mRvContent;
    private TextView          mTvRoom;
    private TextView          mTvTip;

    private boolean           mIsPanel               = false;

    /**
     * May be null when the intent carries no list; isInSelectedList treats null as empty.
     */
    private ArrayList<String> mSelectedDidList;
    private RoomSceneInfo     mRoomSceneInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initData() {
        mCurRoom = RoomCacheHelper.getSceneRoomInfo();
        mIsPanel = getIntent().getBooleanExtra(FLAG_IS_PANEL, false);
        mSelectedDidList = getIntent().getStringArrayListExtra(FLAG_SELECTED_DID_LIST);
        mRoomSceneInfo = getIntent().getParcelableExtra(FLAG_DATA);

        getDevList();
    }

    /**
     * Linear scan by equals. A null or empty list means no device is excluded.
     */
    private boolean isInSelectedList(String did) {
        if (mSelectedDidList == null || mSelectedDidList.isEmpty()) {
            return false;
        }

        for (String existDid : mSelectedDidList) {
            if (existDid.equals(did)) {
                return true;
            }
        }

        return false;
    }

    private void getDevList() {
        List<DeviceInfo> tmpList = new ArrayList<>();

        // A room id of 0 loads every device; any other id loads only that room's devices.
        if (mCurRoom.getId() == 0) {
            StorageHelper.devQueryAll(tmpList);
        } else {
            StorageHelper.devQueryByRoom(mCurRoom.getId(), tmpList);
        }

        // Devices are queried into tmpList first, and only those passing the mode's filters are
        // copied into mDevList.
        mDevList.clear();
        if (mIsPanel) {
            for (DeviceInfo d : tmpList) {
                if (BLEControlHelper.isToggleDevType(d.type)) {
                    // A panel passes if it is in the current room, or if FloorManageHelper reports
                    // its room on the same floor as the current one.
                    if (mCurRoom.getId() == d.roomId || FloorManageHelper.isSameFloor(d.roomId, mCurRoom.getId())) {
                        if (!isInSelectedList(d.did)) {
                            // Super panels are listed only if they support at least one scene;
                            // other toggle types need no such check.
                            if (d.type == DeviceInfo.TYPE_SUPER_PANEL) {
                                if (d.metaPadSupportSceneCnt() > 0) {
                                    mDevList.add(d);
                                }
                            } else {
                                mDevList.add(d);
                            }
                        }
                    }
                }
            }
        } else {
            for (DeviceInfo d : tmpList) {
                // 包含面板的设备不支持添加到场景
                if (!BLEControlHelper.isToggleDevType(d.type)) {
                    // Ordinary devices must also not be chosen already, and must report support
                    // for room scene mode.
                    if (!isInSelectedList(d.did)) {
                        if (d.supportRoomSceneMode()) {
                            mDevList.add(d);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void initView() {
        mRvContent = findViewById(R.id.rv_scene_fixed);
        mTvRoom = findViewById(R.id.tv_room);
        mTvNext = findViewById(R.id.tv_next);
        mTvTip = findViewById(R.id.tv_tip);

        // The title and tip text follow the mode: adding panels or adding devices.
        setTitle(getString(mIsPanel ? R.string.device_add_panel : R.string.device_add_device));
        mTvTip.setText(getString(mIsPanel ? R.string.tip_scene_select_panel : R.string.tip_scene_select_dev));
        mTvRoom.setText(mCurRoom.getName());

        mAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvContent.addItemDecoration(
                EDividerUtil.getDefault(EAppUtils.getApp(), mDevList, false, false, getColor(R.color.color_divide_line), 2, 0,
                        0, 0));
        mRvContent.setAdapter(mAdapter);
        // For a type-0 scene, setBackGone is called and the next button reads Done. The room
        // selector is also hidden when the scene has a non-zero roomId. For other types the next
        // button is hidden, so picking happens only through row taps.
        if (mRoomSceneInfo.type == 0) {
            setBackGone();
            mTvNext.setText(R.string.common_done);
            if (mRoomSceneInfo.roomId != 0) {
                mTvRoom.setVisibility(View.GONE);
            }
        } else {
            mTvNext.setVisibility(View.GONE);
        }

        mAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int actionId) {
                DeviceInfo deviceInfo = mAdapter.getItem(position);
                // Full devices only get a toast and never open a content screen.
                if (isDevSceneFull(deviceInfo)) {
                    EToastUtils.show(R.string.device_scene_is_full);
                } else {
                    gotoContentActivity(deviceInfo);
                }
            }
        });
    }

    @Override
    protected void setListener() {
        mTvNext.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // In panel mode for a type-0 scene, the button saves mRoomSceneInfo; on success it
                // posts EventRoomSceneChange and closes. Otherwise it opens the content screen for
                // the selected device, and does nothing when no device is selected.
                if (mIsPanel && mRoomSceneInfo.type == 0) {
                    if (StorageHelper.updateRoomScene(mRoomSceneInfo)) {
                        EventBus.getDefault().post(new EventRoomSceneChange(mRoomSceneInfo));
                        EToastUtils.showSuccess();
                        back();
                    } else {
                        EToastUtils.showFail();
                    }
                } else {
                    if (mAdapter.getSelection().isEmpty()) {
                        return;
                    }
                    gotoContentActivity(mAdapter.getSelection().get(0));
                }
            }
        });

        mTvRoom.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                final List<RoomInfo> roomList = BLEControlHelper.getInstance().getRoomList();
                ArrayList<TopMiddlePopup.Bean> listBeans = new ArrayList<>();
                for (RoomInfo roomInfo : roomList) {
                    listBeans.add(new TopMiddlePopup.Bean(roomInfo.getName(), roomInfo.getId(), 2));
                }

                TopMiddlePopup pop = new TopMiddlePopup(mActivity, listBeans, new EBaseRecyclerAdapter.OnClickListener() {
                    @Override
                    public void onClick(int position, int actionId) {
                        mCurRoom = roomList.get(position);
                        mTvRoom.setText(mCurRoom.getName());
                        // The list is rebuilt with the new room's filters, and the adapter is
                        // told, because it reads mDevList directly.
                        getDevList();
                        mAdapter.notifyDataSetChanged();

                    }
                });
                pop.show(mTvRoom);
            }
        });
    }

    /**
     * Panels open SceneTogglePanelActivity with request code 113. Lights, relay panels and
     * curtains open their matching content screens with request code 112. Any other device type
     * opens nothing.
     */
    private void gotoContentActivity(DeviceInfo deviceInfo) {
        if (mIsPanel) {
            EActivityStartHelper.build(mActivity, SceneTogglePanelActivity.class)
                    .withParcelable("FLAG_DATA", deviceInfo)
                    .withParcelable("FLAG_SCENE", mRoomSceneInfo)
                    .navigation(113);
        } else {
            if (BLEControlHelper.isLight(deviceInfo.type)) {
                EActivityStartHelper.build(mActivity, SceneContentLightActivity.class)
                        .withParcelable("FLAG_DATA", deviceInfo)
                        .withParcelable("FLAG_SCENE", mRoomSceneInfo)
                        .navigation(112);
            } else if (BLEControlHelper.isRelayPanel(deviceInfo.type)) {
                EActivityStartHelper.build(mActivity, SceneContentRelayPanelActivity.class)
                        .withParcelable("FLAG_DATA", deviceInfo)
                        .withParcelable("FLAG_SCENE", mRoomSceneInfo)
                        .navigation(112);
            } else if (BLEControlHelper.isCurtain(deviceInfo.type)) {
                EActivityStartHelper.build(mActivity, SceneContentCurtainActivity.class)
                        .withParcelable("FLAG_DATA", deviceInfo)
                        .withParcelable("FLAG_SCENE", mRoomSceneInfo)
                        .navigation(112);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only outside the panel type-0 flow, and only when RESULT_OK. In
        // that flow the screen stays open until Done.
        if (!mIsPanel || mRoomSceneInfo.type != 0) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                back();
            }
        }
    }

    /**
     * A device is full when its stored device-scene count is at least sceneCntLimit(); for
     * example, a limit of 16 with 16 stored scenes returns true. Null devices, toggle types and
     * gateways are never reported full.
     */
    private boolean isDevSceneFull(DeviceInfo dev) {
        boolean ret = false;
        if (dev != null && !BLEControlHelper.isToggleDevType(dev.type) && !BLEControlHelper.isGateway(dev.type)) {
            ArrayList<DeviceSceneInfo> devSceneList = new ArrayList<>();
            StorageHelper.queryDevScene(dev.did, devSceneList);
            Log.i("abc_limit", "btnList: " + JSON.toJSONString(devSceneList));
            if (devSceneList.size() >= dev.sceneCntLimit()) {
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        // Back key is ignored on this screen
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_scene_select_dev;
    }

    /**
     * Each row shows the device name, a check icon when selected, a room label and a scene-full
     * marker.
     */
    class MyAdapter extends EBaseRecyclerAdapter<DeviceInfo> {

        public MyAdapter() {
            super(mDevList, R.layout.item_single_text_simple);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            DeviceInfo info = getItem(position);
            holder.setText(R.id.tv_name, info.name);
            holder.setTextViewDrawable(R.id.tv_state, 0, 0, isSelected(position) ? R.mipmap.icon_selected : 0, 0);

            RoomInfo roomInfo = BLEControlHelper.getInstance().getRoomById(info.roomId);
            // The room label is hidden when the device's room is unknown or has id 0.
            if (roomInfo == null || roomInfo.getId() == 0) {
                holder.setVisible(R.id.tv_room, false);
            } else {
                holder.setVisible(R.id.tv_room, true);

                // When the current room is a floor, only the room name is shown. Otherwise the
                // floor name is prefixed unless the room is itself the floor, giving for example
                // "Floor 1 | Kitchen ".
                if (FloorManageHelper.isFloor(mCurRoom.getId())) {
                    holder.setText(R.id.tv_room, roomInfo.getName());
                } else {
                    RoomInfo floorInfo = FloorManageHelper.getFloorByRoomId(info.roomId);
                    if (floorInfo == null || roomInfo.getId() == floorInfo.getId()) {
                        holder.setText(R.id.tv_room, roomInfo.getName());
                    } else {
                        holder.setText(R.id.tv_room, String.format("%s | %s ", floorInfo.getName(), roomInfo.getName()));
                    }
                }
            }

            // Recomputed on every bind, which queries storage for this device's scenes each time a
            // row is shown.
            if (isDevSceneFull(info)) {
                holder.setText(R.id.tv_state, R.string.device_scene_is_full);
            } else {
                holder.setText(R.id.tv_state, "");
            }
        }
    }
}
