/*
 * Lists the devices of one room, lets the user tick several of them, and opens a control screen
 * for the ticked set. initData takes the cached room and a device type from the intent, and
 * refreshDevList fills one shared list that the adapter and divider both read. Picking another
 * room in the popup swaps mCurRoom and refills that list. The batch button chooses among three
 * routes: a whole-room control when every listed device is ticked; a broadcast temporary group
 * when only some are ticked and all of them support one; otherwise per-device control. Banner-ad
 * display and an ad-close dialog run beside this.
 */
package com.norvidor.ble.fastcon.light.ui.dev;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.interfaces.SimpleCallback;
import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.FlutterHelper;
import com.norvidor.ble.fastcon.light.helper.RoomCacheHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventADShow;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.EListUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.util.FnBannerAdUtil;
import com.norvidor.ble.fastcon.light.util.SPConstant;
import com.norvidor.ble.fastcon.light.view.BLProgressDialog;
import com.norvidor.ble.fastcon.light.view.ClickTextView;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.TopMiddlePopup;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DevBatchCtrlSelectActivity extends ETitleActivity {

    /**
     * Intent extra key for the device type; when the extra is absent mType falls back to 43956,
     * which selects the light queries and the native control screen.
     */
    public static final String FLAG_DATA = "FLAG_DATA";
    /**
     * Room whose devices are listed; it is replaced when a room is picked from the popup, and an
     * id of 0 makes the light query cover all lights.
     */
    private RoomInfo mCurRoom;
    private TextView mTvRoom;
    /**
     * One list object shared by the adapter and the divider decoration, so it is refilled in place
     * and never reassigned.
     */
    private ArrayList<DeviceInfo> mRoomDevList = new ArrayList<>();
    private MyAdapter mAdapter;
    private RecyclerView mRvDevList;
    private TextView mTvSelectAll;
    private ClickTextView mTvBatchCtrl;
    private int mType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.device_batch_ctrl));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(DevBatchCtrlSelectActivity.this);
    }

    @Override
    protected void initData() {
        mCurRoom = RoomCacheHelper.getRoomInfo();
        // Read after the room, so refreshDevList can branch on both; 43956 doubles as the marker
        // that later picks DevCtrlActivity over the Flutter screen.
        mType = getIntent().getIntExtra(FLAG_DATA, 43956);
    }

    /**
     * 刷新列表
     */
    private void refreshDevList() {
        // Cleared rather than replaced so the adapter and divider keep seeing the same object; the
        // queries below receive it to fill.
        mRoomDevList.clear();
        // Default type: room id 0 queries every light, any other id only that room's lights; a
        // non-default type queries the room filtered by that type.
        if (mType == 43956) {
            if (mCurRoom.getId() == 0) {
                StorageHelper.devQueryLightAll(mRoomDevList);
            } else {
                StorageHelper.devLightQueryByRoom(mCurRoom.getId(), mRoomDevList);
            }
        } else {
            StorageHelper.devQueryForRoomAndType(mCurRoom.getId(), mType, mRoomDevList);
        }
        // mAdapter is null until initView creates it, so a refresh before then only fills the
        // list.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onEvent(EventADShow obj) {
        // INVISIBLE rather than GONE, so the label keeps its space in the layout when hidden.
        if (EventADShow.isShow) {
            tv_will_like.setVisibility(View.VISIBLE);
        } else {
            tv_will_like.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A new ad helper is built on every resume, keyed to the batch-control slot.
        new FnBannerAdUtil(DevBatchCtrlSelectActivity.this, adpContainer, SPConstant.BATCH_CONTROL).showBannerAd();
    }

    @Override
    protected void initView() {
        tv_will_like = findViewById(R.id.tv_will_like);

        mTvRoom = findViewById(R.id.tv_room);
        mRvDevList = findViewById(R.id.rv_scene_fixed);
        mTvSelectAll = findViewById(R.id.tv_select_all);
        mTvBatchCtrl = findViewById(R.id.tv_batch_ctrl);
        adpContainer = findViewById(R.id.adpContainer);

        mAdapter = new MyAdapter(mRoomDevList);
        mRvDevList.setLayoutManager(new LinearLayoutManager(mActivity));
        // The divider gets the same list as the adapter, so it follows each refresh.
        mRvDevList.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mRoomDevList, true, 0,
                EConvertUtils.dip2px(EAppUtils.getApp(), 3), 0,
                1, 1));
        mRvDevList.setAdapter(mAdapter);
        mAdapter.setAutoSelect(true);
        // Multi-select mode, so several devices can be ticked at once.
        mAdapter.setSingleSelectMode(false);
        mTvSelectAll.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Toggle: with 5 items and 3 ticked, all 5 get ticked; with 5 of 5 ticked, all are
                // cleared. An empty list counts as fully selected, 0 == 0, so it clears.
                if (mAdapter.getSelection().size() == mAdapter.getItemCount()) {
                    mAdapter.selectAll(false);
                } else {
                    mAdapter.selectAll(true);
                }
            }
        });

        mTvBatchCtrl.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                final List<DeviceInfo> selection = mAdapter.getSelection();
                // With nothing ticked, only a toast is shown and no screen opens.
                if (EListUtils.isEmpty(selection)) {
                    EToastUtils.show(getString(R.string.toast_device_batch_select_null));
                    return;
                }
                //选中房间里所有灯
                if (selection.size() == mRoomDevList.size()) {
                    if (mType == 43956) {
                        EActivityStartHelper.build(mActivity, DevCtrlActivity.class)
                                .withInt("FLAG_ROOM_ID", mCurRoom.getId())
                                .withBoolean("FLAG_IS_GROUP_CONTROL", true)
                                .withParcelableArrayList("FLAG_BATCH_DEV_LIST", (ArrayList<? extends Parcelable>) selection)
                                .navigation();
                    } else {
                        // Non-default types go to the Flutter screen with a DeviceInfo carrying
                        // the room id and type 43499 instead of the device list.
                        FlutterHelper.gotoFlutterActivity(mActivity, new DeviceInfo(getString(R.string.device_room_control), mCurRoom.getId(), 43499));
                    }
                    back();

                } else {
                    int[] addrs = new int[selection.size()];
                    // A temporary group is built only if every ticked device supports one; a
                    // single unsupported device sends the whole batch down the per-device route.
                    boolean isSupportTempGroup = isSupportTempGroup(selection);
                    if (isSupportTempGroup) {
                        for (int i = 0; i < selection.size(); i++) {
                            addrs[i] = selection.get(i).addr;
                        }
                        // Sorted, so tap order does not affect the input; ticking addresses 12, 5,
                        // 9 passes [5, 9, 12].
                        Arrays.sort(addrs);
                        final int tempGroupId = BLSBleLight.broadcastTempGroupId(addrs);
                        // A result of -1 shows the data-too-big dialog and stops, with no
                        // navigation.
                        if (tempGroupId == -1) {
                            EAlertUtils.showSimpleDialog(getString(R.string.me_share_qr_code_data_too_big), null);
                            return;
                        }
                        // Navigation waits until the progress dialog fires this callback; the
                        // Boolean argument is ignored, and tempGroupId and selection are captured
                        // as finals.
                        SimpleCallback<Boolean> callback = new SimpleCallback<Boolean>() {
                            @Override
                            public void onCallback(Boolean aBoolean) {
                                // Same two routes as the whole-room case, but the temporary group
                                // id takes the place of the room id.
                                if (mType == 43956) {
                                    EActivityStartHelper.build(mActivity, DevCtrlActivity.class)
                                            .withInt("FLAG_ROOM_ID", tempGroupId)
                                            .withParcelableArrayList("FLAG_BATCH_DEV_LIST", (ArrayList<? extends Parcelable>) selection)
                                            .withBoolean("FLAG_IS_GROUP_CONTROL", true)
                                            .navigation();
                                } else {
                                    FlutterHelper.gotoFlutterActivity(mActivity, new DeviceInfo(getString(R.string.device_batch_ctrl), tempGroupId, 43499));
                                }
                                back();
                            }
                        };

                        // The dialog is shown first; toastShow is then handed the callback that
                        // performs the navigation.
                        final BLProgressDialog progressDialog = BLProgressDialog.createDialog(mActivity, R.string.common_loading);
                        progressDialog.show();
                        progressDialog.toastShow(null, 0, callback);
                    } else {
                        // Fallback for mixed support: the current room id with group control
                        // false, so DevCtrlActivity gets the ticked list without a group id.
                        if (mType == 43956) {
                            EActivityStartHelper.build(mActivity, DevCtrlActivity.class)
                                    .withInt("FLAG_ROOM_ID", mCurRoom.getId())
                                    .withBoolean("FLAG_IS_GROUP_CONTROL", false)
                                    .withParcelableArrayList("FLAG_BATCH_DEV_LIST", (ArrayList<? extends Parcelable>) selection)
                                    .navigation();
                        } else {
                            FlutterHelper.gotoFlutterActivity(mActivity, new DeviceInfo(getString(R.string.device_room_control), mCurRoom.getId(), 43499));
                        }
                        back();
                    }

                }
            }
        });

        // Runs only after the adapter is attached, so the first fill updates the list on screen.
        refreshDevList();
        mTvRoom.setText(mCurRoom.getName());
        ad_root = findViewById(R.id.ad_root);
        if (tv_will_like != null) {
            // Either choice in the dialog hides the ad area; only the first option, index 0, also
            // calls doAdIsShow with true.
            tv_will_like.setOnClickListener(view -> {
                String[] items = new String[]{"长期关闭", "本次关闭",};
                dialog = new AlertDialog.Builder(DevBatchCtrlSelectActivity.this)
                        .setTitle("请选择")
                        .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ad_root.setVisibility(View.GONE);
                                if (which == 0) {
                                    FnBannerAdUtil.doAdIsShow(getApplicationContext(), true);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
            });
        }

    }


    /**
     * Stops at the first device that lacks support; an empty list yields true, but the caller
     * never passes one because it returns earlier on an empty selection.
     */
    private boolean isSupportTempGroup(List<DeviceInfo> selection) {
        for (DeviceInfo deviceInfo : selection) {
            if (!deviceInfo.supportTempGroup()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void setListener() {
        mTvRoom.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Popup beans are built in the same order as roomList, so the clicked position
                // indexes straight back into roomList.
                final List<RoomInfo> roomList = BLEControlHelper.getInstance().getRoomList();
                final ArrayList<TopMiddlePopup.Bean> list = new ArrayList<>();
                for (RoomInfo roomInfo : roomList) {
                    list.add(new TopMiddlePopup.Bean(roomInfo.getName(), roomInfo.getId(), 2));
                }
                new TopMiddlePopup(mActivity, list, new EBaseRecyclerAdapter.OnClickListener() {
                    @Override
                    public void onClick(int position, int type) {
                        // Picking a room updates the label and requeries, and the device list then
                        // follows the new room.
                        mCurRoom = roomList.get(position);
                        mTvRoom.setText(mCurRoom.getName());

                        refreshDevList();
                    }
                }).show(mTvRoom);


            }
        });
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_dev_batch_select;
    }

    /**
     * Row adapter over the shared device list, using the single-text row layout; the base class
     * holds selection state.
     */
    class MyAdapter extends EBaseRecyclerAdapter<DeviceInfo> {

        public MyAdapter(List<DeviceInfo> list) {
            super(list, R.layout.item_single_text);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            holder.setText(R.id.tv_name, mBeans.get(position).name);

            // The device icon is set as the left drawable of the name and the tick state as the
            // right drawable of tv_state, chosen by isSelected for this position.
            holder.setTextViewDrawable(R.id.tv_name, mBeans.get(position).parseIcon(), 0, 0, 0);
            holder.setTextViewDrawable(R.id.tv_state, 0, 0, isSelected(position) ? R.mipmap.icon_selected : R.mipmap.icon_select_nor, 0);
        }
    }
}
