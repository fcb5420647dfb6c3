/*
 * Shows the device screen: a title bar with the current family, floor and time-of-day image, above
 * a ViewPager of rooms tied to a tab strip. onCreate registers with EventBus and onDestroy
 * unregisters, so events can arrive before onCreateView or after the view is gone. onCreateView
 * binds the views and click handlers, then builds the pager over mRoomList and loads the floor and
 * rooms. Room-list and floor events refill that list in place and refresh the adapter. Page swipes
 * push the room to RoomCacheHelper tagged with this fragment's hashCode, and an incoming
 * EventRoomSelected with the same hashCode is ignored.
 */
package com.norvidor.ble.fastcon.light.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.NewFixedGroupHelper;
import com.norvidor.ble.fastcon.light.helper.NewSceneHelper;
import com.norvidor.ble.fastcon.light.helper.RoomCacheHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.adapter.RoomDevViewPageAdapter;
import com.norvidor.ble.fastcon.light.ui.dev.DevAddPreActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventAlert;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventFloorChanged;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomListChange;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomListLoaded;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomSelected;
import com.norvidor.ble.fastcon.light.ui.group.GroupEditNameActivity;
import com.norvidor.ble.fastcon.light.ui.room.RoomManageActivity;
import com.norvidor.ble.fastcon.light.ui.scan.activity.CaptureBaseActivity;
import com.norvidor.ble.fastcon.light.util.BannerCommon;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.AddMenuPopup;
import com.norvidor.ble.fastcon.light.view.FamilyPopup;
import com.norvidor.ble.fastcon.light.view.FloorPopup;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.tablayout.BLTabLayout;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DevFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private ImageView mIvMenu;
    private TextView mTvFamilyName;
    private RelativeLayout mRlRoomList;
    private BLTabLayout mTlRoom;
    private FrameLayout mFlDevice;
    private ViewPager mVpDevice;
    private RoomDevViewPageAdapter mRoomViewPagerAdapter;
    /**
     * Shared by reference with the pager adapter and final, so it is only cleared and refilled;
     * the adapter sees new rooms after notifyDataSetChanged.
     */
    private final List<RoomInfo> mRoomList = new ArrayList<>();
    private ImageView mIvMorning;
    private ImageView mIvSetting;
    private RelativeLayout mRlTitleBar;
    private TextView mTvTopPop, mTvFloor;
    private Banner banner;


    /**
     * Stores both strings in the arguments Bundle so they survive fragment recreation; onCreate
     * reads them back.
     */
    public static DevFragment newInstance(String param1, String param2) {
        DevFragment fragment = new DevFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Registered here rather than in onCreateView, so handlers must cope with null views;
        // onDestroy pairs this with unregister.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BannerCommon.useBanner(banner, getActivity());
        // Runs on every resume so a family switched elsewhere shows on return; the null check
        // covers a missing view.
        loadFamilyName();
    }

    private void loadFamilyName() {
        if (mTvFamilyName != null) {
            mTvFamilyName.setText(StorageHelper.readCurrentFamilyGlobal().name);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initView must run before initData, which needs mVpDevice and mTlRoom bound.
        View view = inflater.inflate(R.layout.fragment_dev, container, false);
        initView(view);
        initData();
        return view;
    }

    private void initView(View view) {
        mRlTitleBar = view.findViewById(R.id.rl_title_bar);
        banner = view.findViewById(R.id.banner);

        mIvMenu = view.findViewById(R.id.iv_menu);
        mTvFamilyName = view.findViewById(R.id.tv_smile);
        mRlRoomList = view.findViewById(R.id.rl_room_list);
        mTlRoom = view.findViewById(R.id.tl_room);
        mIvSetting = view.findViewById(R.id.iv_setting);
        mFlDevice = view.findViewById(R.id.fl_device);
        mVpDevice = view.findViewById(R.id.vp_device);
        mTvTopPop = view.findViewById(R.id.tv_top_pop);
        mTvFloor = view.findViewById(R.id.tv_floor);

        mIvMorning = view.findViewById(R.id.iv_morning);
        //顶部动态图片的切换
        Date now = new Date();
        // Local hour 0–23. Hours 6–10 show the smile image and 11–18 the noon image through two
        // branches. Everything else shows the night image, for example 5 or 19.
        int hour = now.getHours(); // 获取当前时间 的 小时数
        if (6 <= hour && hour < 11) {
            mIvMorning.setImageResource(R.mipmap.icon_smile_yellow);
        } else if (11 <= hour && hour < 13) {
            mIvMorning.setImageResource(R.mipmap.icon_noon);
        } else if (13 <= hour && hour < 19) {
            mIvMorning.setImageResource(R.mipmap.icon_noon);
        } else {
            mIvMorning.setImageResource(R.mipmap.icon_night);
        }

        // Adds a down arrow after the family name to mark it as a dropdown.
        mTvFamilyName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.icon_arrow_down, 0);

        mTvFamilyName.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                List<FamilyBean> list = StorageHelper.readAllFamilyList();
                // The lambda indexes the same captured list the popup shows, so the chosen
                // position maps to the FamilyBean handed to switchDatabase.
                new FamilyPopup(getActivity(), list, (position, data) -> EDBHelperManger.getInstance().switchDatabase(list.get(position))).show(mTvFamilyName);
            }
        });

        mTvFloor.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                List<RoomInfo> floorList = new ArrayList<>();
                // floorQueryAll fills the list passed in rather than returning one.
                StorageHelper.floorQueryAll(floorList);
                FloorPopup popup = new FloorPopup(getActivity(), floorList, false, new EBaseRecyclerAdapter.OnClickListener() {
                    @Override
                    public void onClick(int position, int data) {
                        RoomInfo info = floorList.get(position);
                        // Saves the chosen floor id and updates the label at once; the popup
                        // itself triggers no room reload.
                        StorageHelper.saveCurrentFloorRoomId(info.getId());
                        mTvFloor.setText(getString(R.string.floor_current_name) + info.getName());
                    }
                });
                // The floor popup is anchored at the family name view, not at the floor label.
                popup.show(mTvFamilyName);
            }
        });

        // One phone mode makes the menu button open the scanner directly. The other opens the add
        // menu.
        if (StorageHelper.isPhoneB()) {
            mIvMenu.setImageResource(R.mipmap.icon_scan);
            mIvMenu.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    EActivityStartHelper.build(getActivity(), CaptureBaseActivity.class).navigation();
                }
            });
        } else {
            mIvMenu.setImageResource(R.mipmap.icon_dev_add);
            mIvMenu.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    new AddMenuPopup(getActivity(), new EBaseRecyclerAdapter.OnClickListener() {
                        @Override
                        public void onClick(int position, int data) {
                            // Menu positions map as follows: 0 adds a device, 1 creates a scene, 2
                            // scans and 3 adds a group. Other positions do nothing.
                            switch (position) {
                                case 0:
                                    EActivityStartHelper.build(getActivity(), DevAddPreActivity.class).navigation();
                                    break;
                                case 1:
                                    // 智控
                                    NewSceneHelper.createSceneAndGoNext(getActivity());
                                    break;
                                case 2:
                                    //扫一扫
                                    EActivityStartHelper.build(getActivity(), CaptureBaseActivity.class).navigation();
                                    break;
                                case 3:
                                    //添加分组
                                    if (NewFixedGroupHelper.applyNewGroup("") == null) {
                                        EToastUtils.show(R.string.group_add_full);
                                    } else {
                                        EActivityStartHelper.build(getActivity(), GroupEditNameActivity.class).navigation();
                                    }
                                    break;
                            }
                        }
                    }).show(mIvMenu);
                }
            });
        }

        mIvSetting.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                EActivityStartHelper.build(getActivity(), RoomManageActivity.class).navigation();
            }
        });

        /**
         * AD
         */
        ImageView iv_close = view.findViewById(R.id.iv_close);
        ConstraintLayout banner_root = view.findViewById(R.id.banner_root);
        // The stored ad setting decides banner visibility. The close button only hides it for this
        // view instance.
        if (StorageHelper.loadAdShow()) {
            banner_root.setVisibility(View.VISIBLE);
            iv_close.setOnClickListener(v -> banner_root.setVisibility(View.GONE));
        } else {
            banner_root.setVisibility(View.GONE);
        }
    }

    private void initData() {
        // Uses the child fragment manager because the room pages are fragments nested inside this
        // one.
        mRoomViewPagerAdapter = new RoomDevViewPageAdapter(getChildFragmentManager(), mRoomList);
        mVpDevice.setAdapter(mRoomViewPagerAdapter);
        mTlRoom.setupWithViewPager(mVpDevice);
        // The list may already hold rooms from an earlier EventRoomListLoaded or a previous view.
        // If so, the first room is cached as selected and tagged with this fragment's hashCode.
        if (!mRoomList.isEmpty()) {
            RoomCacheHelper.setRoomInfo(mRoomList.get(0), hashCode());
        }

        setVpListener(true);

        // check floor
        reloadFloor();
    }

    private void setVpListener(boolean isSet) {
        if (isSet) {
            // setOnPageChangeListener holds a single listener, so passing false swaps it for null
            // and passing true installs a fresh one.
            mVpDevice.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Only user or listener-enabled page changes publish the room. The hashCode
                    // tag lets this fragment skip its own echo.
                    RoomCacheHelper.setRoomInfo(mRoomList.get(position), DevFragment.this.hashCode());
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        } else {
            mVpDevice.setOnPageChangeListener(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventRoomListLoaded event) {
        loadRoom();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventRoomSelected event) {
        if (event == null || event.roomInfo == null) {
            return;
        }
        // The event came from this fragment's own page change, so the pager already shows that
        // room.
        if (hashCode() == event.fromHashCode) {
            ELogUtils.w("jyq_event", "onEvent EventRoomSelected, from current fragment, skip");
            return;
        }

        if (mVpDevice != null) {
            try {
                // The listener is detached while the page is moved, so the outside selection is
                // not pushed back to RoomCacheHelper as if the user picked it.
                setVpListener(false);
                for (int i = 0; i < mRoomList.size(); i++) {
                    // Rooms are matched by id and the first match wins. With no match the current
                    // page stays.
                    if (mRoomList.get(i).getId() == event.roomInfo.getId()) {
                        mVpDevice.setCurrentItem(i);
                        break;
                    }
                }
                setVpListener(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadRoom() {
        mRoomList.clear();
        // BLEControlHelper loads rooms first and then hands back its list, whose contents are
        // copied into mRoomList.
        BLEControlHelper.getInstance().loadRoom(getActivity());
        mRoomList.addAll(BLEControlHelper.getInstance().getRoomList());
        // The adapter is null before onCreateView. The list is still filled, so initData starts
        // with current rooms.
        if (mRoomViewPagerAdapter != null) {
            mRoomViewPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventAlert event) {
        String msg = StorageHelper.getCachedAlertMsg(event);
        // The alert is cached above even before onCreateView; the bar shows it on the next alert.
        if (mTvTopPop == null) {
            return;
        }
        // A null or empty cached message hides the bar. Otherwise it shows the text.
        if (!TextUtils.isEmpty(msg)) {
            mTvTopPop.setVisibility(View.VISIBLE);
            mTvTopPop.setText(msg);
        } else {
            mTvTopPop.setVisibility(View.GONE);
        }
    }

    private void reloadFloor() {
        // floor: the label is null until onCreateView, whose initData runs this again
        if (mTvFloor != null) {
            // Looks up the saved floor id. A null result, meaning no stored floor matches, hides
            // the label.
            RoomInfo floorInfo = StorageHelper.roomQueryById(getActivity(), StorageHelper.readCurrentFloorRoomId());
            if (floorInfo != null) {
                mTvFloor.setVisibility(View.VISIBLE);
                mTvFloor.setText(getString(R.string.floor_current_name) + floorInfo.getName());
            } else {
                mTvFloor.setVisibility(View.GONE);
            }
        }

        // Runs even without a view, keeping mRoomList current for when the pager is built.
        loadRoom();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventFloorChanged event) {
        ELogUtils.d("jyq_main", "dev-EventFloorChanged -->");
        // A floor change refreshes both the floor label and the room list.
        reloadFloor();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventRoomListChange event) {
        // A room list change reruns the same path, so the floor label is refreshed along with the
        // rooms.
        reloadFloor();
    }
}
