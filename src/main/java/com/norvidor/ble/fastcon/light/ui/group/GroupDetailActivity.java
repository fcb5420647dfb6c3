/*
 * Lists the devices in one fixed group and links to the screens that edit its membership or show
 * the group's detail. The group arrives as a Parcelable in the intent. On every onResume,
 * refreshDevList replaces it with a fresh copy loaded from storage by fixedId, so changes made in
 * the screens opened here appear on return. The device list is shared with the adapter and the
 * divider, and it is refilled in place. Each row shows the device name, an icon chosen by the
 * group's kind, and a room label whose form depends on whether the group belongs to the whole
 * house or to the current floor.
 */
package com.norvidor.ble.fastcon.light.ui.group;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.NewFixedGroupHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.dev.DevDetailActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailActivity extends ETitleActivity {

    /**
     * Intent extra key holding the FixedGroupInfo to show.
     */
    public static final String FLAG_DATA = "FLAG_DATA";
    private RecyclerView mRvSceneFixed;
    /**
     * Cleared and refilled rather than reassigned, because the adapter and the divider are built
     * with this object.
     */
    private ArrayList<DeviceInfo> mRoomDevList = new ArrayList<>();
    private MyAdapter             mAdapter;
    private FixedGroupInfo        mGroupInfo;
    private LinearLayout mLlAdd;
    private TextView mTvEdit;
    private LinearLayout mLlDetail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initData() {
        mGroupInfo = getIntent().getParcelableExtra(FLAG_DATA);
        setTitle(R.string.common_group_detail);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, not only at creation, so the list reflects edits made in
        // GroupSelectDevActivity or DevDetailActivity.
        refreshDevList();
    }

    private void refreshDevList() {
        if (mGroupInfo == null) {
            // Without a group there is nothing to look up or list, so the activity closes.
            finish();
        } else {
            mGroupInfo = StorageHelper.groupQueryById(mGroupInfo.fixedId);
            mRoomDevList.clear();
            mRoomDevList.addAll(NewFixedGroupHelper.getContainDevList(mGroupInfo));
            // If the adapter has not been built yet, the refilled list is already the one it will
            // be constructed with.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void initView() {
        mRvSceneFixed = findViewById(R.id.rv_scene_fixed);
        mLlAdd = findViewById(R.id.ll_add);
        mTvEdit = findViewById(R.id.tv_edit);
        mLlDetail = findViewById(R.id.ll_detail);
        mAdapter = new MyAdapter(mRoomDevList);
        mRvSceneFixed.setLayoutManager(new LinearLayoutManager(mActivity));
        // Divider spacing is 3dp, converted to pixels for the screen's density.
        mRvSceneFixed.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mRoomDevList, true, 0, EConvertUtils.dip2px(EAppUtils.getApp(), 3.0F), 0, 1, 1));
        mRvSceneFixed.setAdapter(mAdapter);
        mAdapter.setAutoSelect(true);
        mAdapter.setSingleSelectMode(false);
        // Keeps up to 255 off-screen rows cached instead of rebinding them during scrolling. Fixed
        // size tells RecyclerView that adapter changes do not resize the list view itself.
        mRvSceneFixed.setItemViewCacheSize(255);
        mRvSceneFixed.setHasFixedSize(true);
        // B机隐藏增加按钮
        if (StorageHelper.isPhoneB()){
            // Hides the edit link as well as the add button, so on such a phone neither path into
            // GroupSelectDevActivity is reachable from here.
            mTvEdit.setVisibility(View.GONE);
            mLlAdd.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setListener() {
        mTvEdit.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The edit and add buttons differ only in FLAG_ACTION, ACTION_DELETE here and
                // ACTION_APPEND below.
                EActivityStartHelper.build(mActivity, GroupSelectDevActivity.class)
                        .withParcelable(GroupSelectDevActivity.FLAG_DATA, mGroupInfo)
                        .withInt(GroupSelectDevActivity.FLAG_ACTION, GroupSelectDevActivity.ACTION_DELETE)
                        .navigation();
            }
        });

        mLlAdd.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                EActivityStartHelper.build(mActivity, GroupSelectDevActivity.class)
                        .withParcelable(GroupSelectDevActivity.FLAG_DATA, mGroupInfo)
                        .withInt(GroupSelectDevActivity.FLAG_ACTION, GroupSelectDevActivity.ACTION_APPEND)
                        .navigation();
            }
        });

        mLlDetail.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Opens the detail screen for the group as a whole, not for one device, and passes
                // this class's simple name under FLAG_FROM.
                EActivityStartHelper.build(mActivity, DevDetailActivity.class)
                        .withParcelable(DevDetailActivity.FLAG_GROUP, mGroupInfo)
                        .withString("FLAG_FROM", GroupDetailActivity.class.getSimpleName())
                        .navigation();
            }
        });
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_group_detail;
    }

    class MyAdapter extends EBaseRecyclerAdapter<DeviceInfo> {

        public MyAdapter(List<DeviceInfo> beans) {
            super(beans, R.layout.item_dev_homepage);
        }

        @Override
        public void onBindViewHolder(final EBaseViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            DeviceInfo deviceInfo = mBeans.get(position);
            holder.setText(R.id.tv_name, deviceInfo.name);

            //根据分组类型设置图标
            switch (mGroupInfo.kind) {
                // Kinds 1, 2, 3, 5 and 6 map to the light, curtain, panel, IR and gateway icons.
                // Any other kind, such as 4, leaves iv_type as the layout or a recycled row left
                // it.
                case 1:
                    holder.setImageResource(R.id.iv_type, R.mipmap.icon_light);
                    break;
                case 2:
                    holder.setImageResource(R.id.iv_type, R.mipmap.icon_curtain);
                    break;
                case 3:
                    holder.setImageResource(R.id.iv_type, R.mipmap.icon_panel);
                    break;
                case 5:
                    holder.setImageResource(R.id.iv_type, R.mipmap.icon_ir);
                    break;
                case 6:
                    holder.setImageResource(R.id.iv_type, R.mipmap.icon_gateway);
                    break;
                default:
                    break;
            }

            // Shown first because the branches below hide it only in some cases, and rows are
            // recycled.
            holder.setVisible(R.id.tv_room, true);
            // For a whole-house group whose device sits in a room, the label reads "parent | room"
            // (for example "1F | Kitchen") when FloorManageHelper returns a parent whose id
            // differs from the room's. It shows the bare room name when the parent is missing or
            // is the room itself, and it is hidden when the room is unknown.
            if (mGroupInfo.roomId == 0 && deviceInfo.roomId != 0) {
                RoomInfo room = BLEControlHelper.getInstance().getRoomById(deviceInfo.roomId);
                if (room != null) {
                    RoomInfo parentRoom = FloorManageHelper.getFloorByRoomId(deviceInfo.roomId);
                    if (parentRoom != null && room.getId() != parentRoom.getId()) {
                        holder.setText(R.id.tv_room, String.format("%s | %s", parentRoom.getName(), room.getName()));
                    } else {
                        holder.setText(R.id.tv_room, String.format("%s", room.getName()));
                    }
                } else {
                    holder.setVisible(R.id.tv_room, false);
                }
            } else if(mGroupInfo.roomId == StorageHelper.readCurrentFloorRoomId()){
                RoomInfo room = BLEControlHelper.getInstance().getRoomById(deviceInfo.roomId);
                if (room != null) {
                    holder.setText(R.id.tv_room, String.format("%s", room.getName()));
                } else {
                    holder.setVisible(R.id.tv_room, false);
                }
            } else {
                // Groups tied to any other room show no room label.
                holder.setVisible(R.id.tv_room, false);
            }

        }
    }
}
