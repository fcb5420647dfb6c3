/*
 * Shows the scenes of one room, or of the whole house when the room id is 0, as a two-column grid
 * of cards, and runs a scene when its card is tapped. The room id goes from newInstance through
 * the fragment arguments into onCreate, which also registers with EventBus until onDestroy.
 * initView builds the grid around mSceneList and calls reloadData, which loads the device list and
 * then getRoomSceneList, which refills mSceneList from storage and switches between the grid and
 * the empty placeholder. Device change events rerun reloadData, and scene change events for the
 * same room rerun only getRoomSceneList; both are delivered on the main thread.
 */
package com.norvidor.ble.fastcon.light.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.DefaultSceneSupportCheckHelper;
import com.norvidor.ble.fastcon.light.helper.NewSceneHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventDevChange;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomSceneChange;
import com.norvidor.ble.fastcon.light.ui.scene.SceneDetailActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SceneRoomFragment extends Fragment {

    /**
     * Bundle key for the room id; if no arguments were set, mRoomId stays 0, which reloadData
     * treats as the whole house.
     */
    private static final String ARG_ROOM_ID = "roomId";

    private RecyclerView                 mRvContent;
    private RelativeLayout               mRlContent;
    private RecyclerView                 mRvScene;
    private RelativeLayout               mIvSceneEmpty;
    private RelativeLayout               mRlScene;
    private TextView                     mTvAllScene;
    private TextView                     mTvSceneTitle;
    /**
     * Refilled in place by getRoomSceneList and never reassigned, because this exact object is the
     * one handed to the adapter constructor and to the grid divider in initView.
     */
    private ArrayList<RoomSceneInfo>     mSceneList  = new ArrayList<>();
    private MySceneAdapter               mSceneAdapter;
    //房间或全屋
    private int                          mRoomId;
    private ArrayList<DeviceInfo>        mDevList  = new ArrayList<>();

    /**
     * The room id goes into the arguments rather than a field, so the framework can hand it back
     * to onCreate when it re-creates the fragment.
     */
    public static SceneRoomFragment newInstance(int roomId) {
        SceneRoomFragment fragment = new SceneRoomFragment();
        Bundle            args     = new Bundle();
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
        // Paired with unregister in onDestroy; the subscriber methods below only receive events
        // while this registration holds.
        EventBus.getDefault().register(this);
        ELogUtils.i("jyq","onCreate---> roomId="+mRoomId);
    }

    /**
     * Queries into a temporary list first and only then clears and refills mSceneList. Must run
     * after initView, because it writes to the views found there.
     */
    private void getRoomSceneList() {
        ArrayList<RoomSceneInfo> sceneList = new ArrayList<>();
        StorageHelper.queryRoomSceneByRoomId(mRoomId, sceneList);
        // 设置数据
        mSceneList.clear();
        mSceneList.addAll(sceneList);
        //如果场景为空去掉所有场景
        if (mSceneList.isEmpty()) {
            // When empty, the title goes GONE but the grid only turns INVISIBLE and keeps its
            // space. The placeholder is shown unless isPhoneB is true; in that case it keeps its
            // previous state, for example GONE after an earlier non-empty load.
            mTvSceneTitle.setVisibility(View.GONE);
            mRvScene.setVisibility(View.INVISIBLE);
            if (!StorageHelper.isPhoneB()) {
                mIvSceneEmpty.setVisibility(View.VISIBLE);
            }
        } else {
            mRvScene.setVisibility(View.VISIBLE);
            mIvSceneEmpty.setVisibility(View.GONE);
            // With scenes present, the title turns INVISIBLE rather than GONE, so it still takes
            // up layout space.
            mTvSceneTitle.setVisibility(View.INVISIBLE);
        }
        //刷新数据
        if (mSceneAdapter != null) {
            mSceneAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scene_room, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mRvContent = view.findViewById(R.id.rv_content);
        mRlContent = view.findViewById(R.id.rl_content);
        mIvSceneEmpty = view.findViewById(R.id.rv_scene_empty);
        mRlScene = view.findViewById(R.id.rl_scene);
        mTvAllScene = view.findViewById(R.id.tv_all_scene);
        mTvSceneTitle = view.findViewById(R.id.tv_title_scene);

        mRvScene = view.findViewById(R.id.rv_scene);
        mSceneAdapter = new MySceneAdapter();
        mRvScene.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        mRvScene.addItemDecoration(EDividerUtil.getGrid(EAppUtils.getApp(), 2, mSceneList, 0, 30, 0, 0));
        mRvScene.setAdapter(mSceneAdapter);

        // Runs after the adapter is attached, so notifyDataSetChanged in getRoomSceneList has an
        // adapter to update.
        reloadData();

        mSceneAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int viewType) {
                // The scene command is sent first; the support check with this fragment's room id
                // follows the send and does not gate it.
                RoomSceneInfo scene = mSceneAdapter.getItem(position);
                BLEControlHelper.exeScene(scene);
                //默认场景需要控制设备，需要检查使用
                DefaultSceneSupportCheckHelper.getInstance().check(mRoomId, scene);
            }
        });
        // The all-scenes label and the empty placeholder both start the same create-scene flow.
        mTvAllScene.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                NewSceneHelper.createSceneAndGoNext(getActivity());
            }
        });
        mIvSceneEmpty.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                NewSceneHelper.createSceneAndGoNext(getActivity());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventDevChange event) {
        // Skips the reload when the fragment is not attached to an activity, because reloadData
        // goes on to update this fragment's views.
        if (!isAdded()) {
            return;
        }
        reloadData();
    }

    private void reloadData() {
        // Room id 0 loads every device, and any other id loads only that room's devices into
        // mDevList, before the scene list is refreshed.
        if (mRoomId == 0) {
            StorageHelper.devQueryAll(mDevList);
        } else {
            StorageHelper.devQueryByRoom(mRoomId, mDevList);
        }
        getRoomSceneList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public boolean canScrollVertically(int i) {
        // Returns false until onCreateView has found the content list. Standard RecyclerView
        // semantics apply: a negative direction asks about scrolling up, a positive one about
        // scrolling down.
        return mRvContent != null && mRvContent.canScrollVertically(i);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventRoomSceneChange eventRoomSceneChange){
        // Only scenes in this fragment's own room trigger a refresh; a fragment for room 5 ignores
        // a change to a scene whose roomId is 3.
        if(eventRoomSceneChange.roomSceneInfo.roomId == mRoomId){
            getRoomSceneList();
        }
    }

    class MySceneAdapter extends EBaseRecyclerAdapter<RoomSceneInfo> {

        public MySceneAdapter() {
            super(mSceneList, R.layout.item_scene_homepage);
        }

        @Override
        public void onBindViewHolder(final EBaseViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            holder.setText(R.id.tv_name, getItem(position).name);
            // The icon and the card background are looked up by resource name, so a backColor of 2
            // selects the drawable selector_ripple_scene_2.
            holder.setImageResource(R.id.iv_icon, EAppUtils.getMipmapResId(getItem(position).image));
            holder.setBackgroundRes(R.id.rl_content, EAppUtils.getDrawableResId("selector_ripple_scene_" + getItem(position).backColor));

            //显示场景的描述
            int type = mBeans.get(position).type;
            String desc = "";
            // Type 0 builds the description from the scene's command, and types 1 and 2 use fixed
            // strings. Any other type leaves desc empty, so a recycled row does not keep a stale
            // description.
            switch (type) {
                case 0:
                    desc = BLEControlHelper.parseDesc(43956, mBeans.get(position).command);
                    break;
                case 1:
                    desc = getString(R.string.scene_type_custom);
                    break;
                case 2:
                    desc = getString(R.string.scene_type_current_device);
                    break;
                default:
                    break;

            }

            holder.setText(R.id.tv_desc, desc);

            //跳转到场景编辑
            holder.setOnClickListener(R.id.iv_more, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    // Opens the scene editor with the scene at the position captured when this row
                    // was bound.
                    EActivityStartHelper.build(getActivity(), SceneDetailActivity.class)
                            .withParcelable(SceneDetailActivity.TAG_SCENE_INFO, getItem(position))
                            .navigation();
                }
            });

        }
    }
}
