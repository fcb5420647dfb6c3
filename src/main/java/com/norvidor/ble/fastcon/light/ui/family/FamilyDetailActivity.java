/*
 * Shows one family's details: a grid counting floors, rooms, scenes and devices, a settings list
 * that opens rename, floor and room management, and a delete action. initView builds both recycler
 * views over mCountList and mSettings. initData reads the FamilyBean from the intent and fills
 * both lists from StorageHelper queries, and setListener wires the delete button and row clicks.
 * onResume re-reads the family by id so a rename shows, and each EventRoomListChange reruns
 * initData. Floor entries appear only when floors exist, so row positions shift, and the click
 * handler maps positions by item count.
 */
package com.norvidor.ble.fastcon.light.ui.family;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.ServerHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.SplashActivity;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomListChange;
import com.norvidor.ble.fastcon.light.ui.floor.FloorManageActivity;
import com.norvidor.ble.fastcon.light.ui.fragment.MeFragment;
import com.norvidor.ble.fastcon.light.ui.room.RoomManageActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FamilyDetailActivity extends ETitleActivity {

    /**
     * Intent extra key under which the Parcelable FamilyBean arrives; onResume writes the
     * refreshed family back under the same key.
     */
    public final static String      FLAG_DATA = "FLAG_DATA";

    private TextView                mTvFamilyName;
    private RecyclerView            mRvCount;
    private CountAdapter            mAdapter;
    /**
     * Both adapters hold these exact list objects, so initData clears and refills them in place
     * and then notifies, rather than assigning new lists.
     */
    private List<CountBean>         mCountList = new ArrayList<>();
    private TextView                mTvDelete;
    private FamilyBean              mFamilyInfo;
    /**
     * Settings rows: family name, optional floor management, room management, then region; 3 rows
     * without floors, 4 with.
     */
    private List<MeFragment.SettingBean> mSettings = new ArrayList<>();
    private MyAdapter               mSettingAdapter;
    private RecyclerView            mRvContent;

    @Override
    protected int provideLayout() {
        return R.layout.activity_family_detail;
    }

    @Override
    protected void initView() {
        setTitle(R.string.title_family_manage);
        setBodyFullScreen();

        EventBus.getDefault().register(this);

        mRvContent = findViewById(R.id.rv_content);
        mTvFamilyName = findViewById(R.id.tv_family_name);
        mRvCount = findViewById(R.id.rv_count);
        mTvDelete = findViewById(R.id.tv_delete);

        mAdapter = new CountAdapter(mCountList);
        mRvCount.setLayoutManager(new GridLayoutManager(EAppUtils.getApp(), 5));
        mRvCount.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mCountList, true, 0, 10, 0, 5, 5));
        mRvCount.setAdapter(mAdapter);

        mSettingAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvContent.addItemDecoration(
                EDividerUtil.getDefault(EAppUtils.getApp(), mSettings, true, 0, EConvertUtils.dip2px(EAppUtils.getApp(), 10), 0, 1, 1));
        mRvContent.setAdapter(mSettingAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mFamilyInfo is set only in initData, which also fills mSettings, so when it is non-null
        // row 0 is the name row and can be updated.
        if(mFamilyInfo!=null){
            // Re-read by id from the stored family list so a name saved by FamilyEditNameActivity
            // is shown on return.
            mFamilyInfo = StorageHelper.readInFamilyList(mFamilyInfo.id);
            mTvFamilyName.setText(mFamilyInfo.name);
            // Writing the fresh copy back into the intent makes a later initData call, triggered
            // by EventRoomListChange, start from the updated name instead of the original extra.
            getIntent().putExtra(FLAG_DATA, mFamilyInfo);
            mSettings.get(0).val = mFamilyInfo.name;
            mSettingAdapter.notifyItemChanged(0);
        }
    }

    @Override
    protected void initData() {
        mFamilyInfo = getIntent().getParcelableExtra(FLAG_DATA);

        List<RoomInfo> roomInfos = StorageHelper.roomQueryAllNorFloor();
        List<RoomSceneInfo> roomSceneInfos = StorageHelper.queryRoomSceneAll();
        List<DeviceInfo> devInfos = StorageHelper.devQueryAll();
        List<RoomInfo> floors = StorageHelper.floorQueryAll();

        // The floor cell is added only when at least one floor exists, so the grid has three or
        // four cells. Example: 2 floors, 5 rooms, 3 scenes and 12 devices give Floor 2, Room 5,
        // Scene 3, Device 12.
        mCountList.clear();
        if(!floors.isEmpty()) {
            mCountList.add(new CountBean(getString(R.string.common_floor), floors.size()));
        }
        mCountList.add(new CountBean(getString(R.string.common_room), roomInfos.size()));
        mCountList.add(new CountBean(getString(R.string.tab_scene), roomSceneInfos.size()));
        mCountList.add(new CountBean(getString(R.string.tab_device), devInfos.size()));

        mSettings.clear();
        // The name row is clickable, so MyAdapter draws an arrow on it.
        mSettings.add(new MeFragment.SettingBean(getString(R.string.common_family_name), mFamilyInfo.name, true));
        if(!floors.isEmpty()) {
            mSettings.add(new MeFragment.SettingBean(getString(R.string.floor_manage_title), 0));
        }
        mSettings.add(new MeFragment.SettingBean(getString(R.string.device_title_room_manage), 0));
        // The region row shows the name of the server matching the stored region host. It is not
        // clickable, so it gets no arrow and has no click case below.
        mSettings.add(new MeFragment.SettingBean(getString(R.string.common_family_local),
                getString(ServerHelper.getInstance().getByHost(StorageHelper.readRegion()).name), false));
        // Both adapters are created together in initView, so checking mAdapter covers both and
        // keeps initData from notifying adapters that do not exist yet.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void setListener() {

        mTvDelete.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Deleting the only family wipes all stored data instead of switching databases,
                // then restarts at SplashActivity.
                if(StorageHelper.readAllFamilyList().size()==1){
                    EAlertUtils.showSimpleCancelDialog(getString(R.string.alert_last_family_can_not_delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StorageHelper.clearAll(true);
                            // NEW_TASK with CLEAR_TASK discards every activity in the task, so no
                            // screen built on the wiped data stays reachable.
                            EActivityStartHelper.build(mActivity, SplashActivity.class).addFlag(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_CLEAR_TASK).navigation();
                        }
                    });
                } else {
                    EAlertUtils.showSimpleCancelDialog(getString(R.string.alert_delete_family, mFamilyInfo.name), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choose the family to switch to: if the deleted one is current, the
                            // first other family in the stored list is used; otherwise the current
                            // family stays. Example: with list A, B, C and B current, deleting B
                            // picks A and deleting C keeps B.
                            FamilyBean defaultFamily = null;
                            List<FamilyBean> familyList = StorageHelper.readAllFamilyList();
                            FamilyBean currentFamily = StorageHelper.readCurrentFamilyGlobal();
                            if(currentFamily.id.equalsIgnoreCase(mFamilyInfo.id)) {
                                for(FamilyBean bean : familyList) {
                                    if(bean.id.equalsIgnoreCase(mFamilyInfo.id)) {
                                        continue;
                                    }
                                    defaultFamily = bean;
                                    break;
                                }
                            } else {
                                defaultFamily = currentFamily;
                            }
                            // Hands the family being deleted and the chosen fallback to the
                            // database manager, then closes this screen.
                            EDBHelperManger.getInstance().deleteAndSwitchDatabase(mFamilyInfo, defaultFamily);
                            back();
                        }
                    });
                }

            }
        });

        mSettingAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int viewId) {
                // Three rows means there is no floor row: name, room management, region. Otherwise
                // the rows are name, floor management, room management, region. The region row is
                // last in both layouts and has no case, so tapping it does nothing.
                if(mSettingAdapter.getItemCount() == 3) {
                    switch (position) {
                        case 0:
                            EActivityStartHelper.build(mActivity, FamilyEditNameActivity.class).
                                    withParcelable(FamilyEditNameActivity.FLAG_DATA, mFamilyInfo).navigation();
                            break;
                        case 1:
                            EActivityStartHelper.build(mActivity, RoomManageActivity.class).navigation();
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            EActivityStartHelper.build(mActivity, FamilyEditNameActivity.class).
                                    withParcelable(FamilyEditNameActivity.FLAG_DATA, mFamilyInfo).navigation();
                            break;
                        case 1:
                            EActivityStartHelper.build(mActivity, FloorManageActivity.class).navigation();
                            break;
                        case 2:
                            EActivityStartHelper.build(mActivity, RoomManageActivity.class).navigation();
                            break;
                    }
                }

            }
        });

    }

    /**
     * Reruns initData so the counts and the floor row, which may appear or disappear, match
     * storage after the room list changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventRoomListChange event) {
        initData();
    }

    private static class CountBean {
        public String name;
        public int    count;

        public CountBean(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    /**
     * Binds each CountBean's label and its count, converted to text, into the item_family_count
     * layout.
     */
    class CountAdapter extends EBaseRecyclerAdapter<CountBean> {

        public CountAdapter(List<CountBean> data) {
            super(data, R.layout.item_family_count);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.setText(R.id.tv_name, getItem(position).name);
            holder.setText(R.id.tv_count, String.valueOf(getItem(position).count));
        }
    }

    /**
     * Adapter over mSettings itself, so changes made in initData and onResume appear after a
     * notify.
     */
    class MyAdapter extends EBaseRecyclerAdapter<MeFragment.SettingBean> {

        public MyAdapter() {
            super(mSettings, R.layout.item_single_text);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.setText(R.id.tv_name, getItem(position).name);
            holder.setTextViewDrawable(R.id.tv_name, getItem(position).icon, 0, 0, 0);
            holder.setText(R.id.tv_state, getItem(position).val);
            // Only clickable rows get the right arrow. The else clears it because a recycled view
            // may still carry one from an earlier row.
            if (getItem(position).clickable) {
                holder.setTextViewDrawable(R.id.tv_state, 0, 0, R.mipmap.icon_arrow_right_gray, 0);
            } else {
                holder.setTextViewDrawable(R.id.tv_state, 0, 0, 0, 0);
            }
        }
    }

}
