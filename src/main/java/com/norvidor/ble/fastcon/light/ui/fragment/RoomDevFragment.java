/*
 * Fragment for one room id that shows the room's fixed groups followed by its devices in one mixed
 * list and opens the matching control screen on tap. The room id travels in the arguments bundle
 * set by newInstance, so it survives re-creation of the fragment. The list is rebuilt from
 * StorageHelper when the view is created, on every onResume, and on each EventDevChange received
 * between onCreate and onDestroy.
 */
package com.norvidor.ble.fastcon.light.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.FlutterHelper;
import com.norvidor.ble.fastcon.light.helper.NewFixedGroupHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.dev.DevBatchCtrlSelectActivity;
import com.norvidor.ble.fastcon.light.ui.dev.DevCtrlActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventDevChange;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Device page of one room on the device home (room 0 = the whole house): the room's fixed
 * groups, then its devices. A tap on a light (or a light group) opens DevCtrlActivity; other
 * types open their Flutter control page. "Batch control" picks lights of the room the pager shows.
 */
public class RoomDevFragment extends Fragment {

    private static final String ARG_ROOM_ID = "roomId";
    /** Type of the virtual device that carries a room or group id to a Flutter control page. */
    private static final int TYPE_VIRTUAL_ROOM = 43499;
    /** Device type the batch control screen picks: lights. */
    private static final int TYPE_LIGHT = 43956;

    /**
     * Stays 0 when the fragment has no arguments, which selects every group.
     */
    private int mRoomId;
    /**
     * Holds FixedGroupInfo and DeviceInfo objects only, groups first; open and onBindViewHolder
     * tell them apart with instanceof and treat anything that is not a group as a DeviceInfo.
     */
    private final List<Object> mItems = new ArrayList<>();
    private MyAdapter mAdapter;
    private TextView mTvEmpty;

    /**
     * Create pages through this factory so the room id goes into the arguments bundle rather than
     * a constructor field.
     */
    public static RoomDevFragment newInstance(int roomId) {
        RoomDevFragment fragment = new RoomDevFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ROOM_ID, roomId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRoomId = getArguments().getInt(ARG_ROOM_ID);
        }
        // Registration lasts from onCreate to onDestroy, longer than the view, so events can
        // arrive while no view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room_dev, container, false);
        mTvEmpty = view.findViewById(R.id.tv_empty);
        RecyclerView rvDev = view.findViewById(R.id.rv_dev);
        rvDev.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new MyAdapter();
        // The position indexes mItems directly, the same list the adapter shows.
        mAdapter.setOnItemClickListener((position, second) -> open(mItems.get(position)));
        rvDev.setAdapter(mAdapter);
        view.findViewById(R.id.tv_batch_ctrl).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The screen reads its room from RoomCacheHelper, which holds the page shown.
                EActivityStartHelper.build(getActivity(), DevBatchCtrlSelectActivity.class)
                        .withInt(DevBatchCtrlSelectActivity.FLAG_DATA, TYPE_LIGHT)
                        .navigation();
            }
        });
        // reload uses mAdapter and mTvEmpty, so it runs only after both are set.
        reload();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventDevChange event) {
        // Skips events that arrive after onCreate but before onCreateView has built the adapter
        // and views.
        if (mAdapter != null) {
            reload();
        }
    }

    private void reload() {
        // Room 0 takes every group; any other id takes only that room's groups. Devices always
        // come from devQueryByRoom with the same id.
        List<FixedGroupInfo> groups = mRoomId == 0 ? StorageHelper.groupQueryAll() : StorageHelper.groupQueryByRoomId(mRoomId);
        mItems.clear();
        mItems.addAll(groups);
        mItems.addAll(StorageHelper.devQueryByRoom(mRoomId));
        mAdapter.notifyDataSetChanged();
        // The empty label shows only when there are neither groups nor devices.
        mTvEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void open(Object item) {
        if (item instanceof FixedGroupInfo) {
            FixedGroupInfo group = (FixedGroupInfo) item;
            // A light group opens DevCtrlActivity as group control, with its fixedId passed as the
            // room id and its device list as the batch.
            if (group.kind == NewFixedGroupHelper.KIND_LIGHT) {
                EActivityStartHelper.build(getActivity(), DevCtrlActivity.class)
                        .withInt(DevCtrlActivity.FLAG_ROOM_ID, group.fixedId)
                        .withBoolean(DevCtrlActivity.FLAG_IS_GROUP_CONTROL, true)
                        .withParcelableArrayList(DevCtrlActivity.FLAG_BATCH_DEV_LIST, NewFixedGroupHelper.getContainDevList(group))
                        .navigation();
            } else {
                // Other group kinds go to Flutter as a DeviceInfo built from the group's name,
                // fixedId and TYPE_VIRTUAL_ROOM.
                FlutterHelper.gotoFlutterActivity(getActivity(), new DeviceInfo(group.name, group.fixedId, TYPE_VIRTUAL_ROOM));
            }
        } else {
            DeviceInfo dev = (DeviceInfo) item;
            // isLight on the device type decides between the native control screen and the Flutter
            // page.
            if (BLEControlHelper.isLight(dev.type)) {
                EActivityStartHelper.build(getActivity(), DevCtrlActivity.class)
                        .withParcelable(DevCtrlActivity.FLAG_DEVICE, dev)
                        .navigation();
            } else {
                FlutterHelper.gotoFlutterActivity(getActivity(), dev);
            }
        }
    }

    /**
     * Backed by mItems itself, so reload only needs to notify it.
     */
    class MyAdapter extends EBaseRecyclerAdapter<Object> {

        MyAdapter() {
            super(mItems, R.layout.item_room_dev);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            Object item = getItem(position);
            if (item instanceof FixedGroupInfo) {
                FixedGroupInfo group = (FixedGroupInfo) item;
                // Every group gets the same icon and label, whatever its kind.
                holder.setImageResource(R.id.iv_icon, R.mipmap.icon_room_group);
                holder.setText(R.id.tv_name, group.name);
                holder.setText(R.id.tv_desc, getString(R.string.room_dev_group));
            } else {
                DeviceInfo dev = (DeviceInfo) item;
                holder.setImageResource(R.id.iv_icon, dev.parseIcon());
                holder.setText(R.id.tv_name, dev.name);
                // The description is cleared explicitly so a recycled row does not keep a group's
                // label.
                holder.setText(R.id.tv_desc, "");
            }
        }
    }
}
