/*
 * Shows the current family's rooms as swipeable scene pages under a title bar for picking family
 * and floor, adding devices, scenes or groups, and hiding a banner ad. The fragment registers with
 * EventBus in onCreate and unregisters in onDestroy. onCreateView binds views and click handlers
 * in initView, then initData attaches an adapter over mRoomList to the pager and tab strip and
 * fills the list through reloadFloor and loadRoom. Swiping publishes the chosen room to
 * RoomCacheHelper tagged with this fragment's hashCode. Room selections from elsewhere move the
 * pager with its listener detached, and floor or room-list events reload floor and rooms.
 */
package com.norvidor.ble.fastcon.light.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
import com.norvidor.ble.fastcon.light.ui.adapter.RoomSceneViewPageAdapter;
import com.norvidor.ble.fastcon.light.ui.dev.DevAddPreActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventADShow;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventFloorChanged;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomListChange;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomListLoaded;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomSelected;
import com.norvidor.ble.fastcon.light.ui.group.GroupEditNameActivity;
import com.norvidor.ble.fastcon.light.ui.room.RoomManageActivity;
import com.norvidor.ble.fastcon.light.ui.scan.activity.CaptureBaseActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.util.FnBannerAdUtil;
import com.norvidor.ble.fastcon.light.view.AddMenuPopup;
import com.norvidor.ble.fastcon.light.view.FamilyPopup;
import com.norvidor.ble.fastcon.light.view.FloorPopup;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.tablayout.BLTabLayout;
import com.bun.miitmdid.content.ContextKeeper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SceneFragment extends BaseFragment {
    private RelativeLayout mRlTitleBar;
    private ImageView      mIvMenu;
    private TextView       mTvFamilyName;
    private TextView       mTvFloor;
    private RelativeLayout mRlRoomList;
    private BLTabLayout    mTlRoom;
    private ImageView      mIvSetting;
    private FrameLayout    mFlDevice;
    private ViewPager      mVpDevice;
    private TextView       mTvTopPop;
    private ImageView      mIvMorning;

    private RoomSceneViewPageAdapter mRoomViewPagerAdapter;
    /**
     * The adapter is built over this same list instance, so loadRoom refills it in place with
     * clear and addAll and then notifies the adapter, instead of assigning a new list.
     */
    private List<RoomInfo>           mRoomList = new ArrayList<>();

    /**
     * The arguments Bundle is empty, and nothing in this fragment reads arguments.
     */
    public static SceneFragment newInstance() {
        SceneFragment fragment = new SceneFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before any view exists, so events can arrive before onCreateView.
        // For that reason the handlers check for null views and a null adapter before using them.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread, as it touches a view, which is null until onCreateView. INVISIBLE
     * keeps the label's space in the layout, so it does not shift when toggled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventADShow eventADShow) {
        if (tv_will_like == null) {
            return;
        }
        // Visibility comes from the static EventADShow.isShow flag; the event object itself
        // carries nothing that is read.
        if (EventADShow.isShow) {
            tv_will_like.setVisibility(View.VISIBLE);
        } else {
            tv_will_like.setVisibility(View.INVISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView must run before initData, because initData uses mVpDevice and mTlRoom, which
        // initView looks up.
        View rootView = inflater.inflate(R.layout.fragment_dev, container, false);
        initView(rootView);
        initData();
        return rootView;
    }

    private void initView(View rootView) {
        // The layout's close icon is hidden for this screen.
        rootView.findViewById(R.id.iv_close).setVisibility(View.GONE);
        tv_will_like = rootView.findViewById(R.id.tv_will_like);
        mRlTitleBar = rootView.findViewById(R.id.rl_title_bar);
        mIvMenu = rootView.findViewById(R.id.iv_menu);
        // The family name is shown in the view with id tv_smile.
        mTvFamilyName = rootView.findViewById(R.id.tv_smile);
        mRlRoomList = rootView.findViewById(R.id.rl_room_list);
        mTlRoom = rootView.findViewById(R.id.tl_room);
        mIvSetting = rootView.findViewById(R.id.iv_setting);
        mFlDevice = rootView.findViewById(R.id.fl_device);
        mVpDevice = rootView.findViewById(R.id.vp_device);
        mTvTopPop = rootView.findViewById(R.id.tv_top_pop);
        mIvMorning = rootView.findViewById(R.id.iv_morning);
        mTvFloor = rootView.findViewById(R.id.tv_floor);

        // The local hour picks the greeting icon. For example, 9 gives the yellow smile, 12 and 15
        // both give the noon icon, and 19 through 5 give the night icon.
        int hour = new Date().getHours();
        if (hour >= 6 && hour < 11) {
            mIvMorning.setImageResource(R.mipmap.icon_smile_yellow);
        } else if (hour >= 11 && hour < 13) {
            mIvMorning.setImageResource(R.mipmap.icon_noon);
        } else if (hour >= 13 && hour < 19) {
            mIvMorning.setImageResource(R.mipmap.icon_noon);
        } else {
            mIvMorning.setImageResource(R.mipmap.icon_night);
        }
        // The down arrow is drawn at the end side of the family name and marks it as opening a
        // chooser.
        mTvFamilyName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.icon_arrow_down, 0);

        mTvFamilyName.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The family list is read on each click, so the popup reflects storage at that
                // moment. The clicked position indexes back into this same list.
                List<FamilyBean> familyList = StorageHelper.readAllFamilyList();
                new FamilyPopup(getActivity(), familyList, new EBaseRecyclerAdapter.OnClickListener() {
                    @Override
                    public void onClick(int position, int subPosition) {
                        // Only the database is switched here. The family name label is set by
                        // loadFamilyName, which runs in onResume.
                        EDBHelperManger.getInstance().switchDatabase(familyList.get(position));
                    }
                }).show(mTvFamilyName);
            }
        });
        mTvFloor.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                ArrayList<RoomInfo> floorList = new ArrayList<>();
                // floorQueryAll fills the list passed to it rather than returning one.
                StorageHelper.floorQueryAll(floorList);
                // The floor popup is anchored under the family name view, not under the floor
                // label.
                new FloorPopup(getActivity(), floorList, false, new EBaseRecyclerAdapter.OnClickListener() {
                    @Override
                    public void onClick(int position, int subPosition) {
                        RoomInfo selectFloor = floorList.get(position);
                        // The chosen floor id is stored and the label is updated. This handler
                        // does not reload rooms itself; rooms follow floor changes through the
                        // EventFloorChanged handler.
                        StorageHelper.saveCurrentFloorRoomId(selectFloor.getId());
                        mTvFloor.setText(getString(R.string.floor_current_name) + selectFloor.getName());
                    }
                }).show(mTvFamilyName);
            }
        });

        // On this branch the menu icon opens the scanner directly. Otherwise it opens a popup with
        // four entries.
        if (StorageHelper.isPhoneB()) {
            mIvMenu.setImageResource(R.mipmap.icon_scan);
            mIvMenu.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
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
                        public void onClick(int position, int subPosition) {
                            // Positions map to: 0 add device, 1 create scene, 2 scan, 3 new group.
                            // Any other position does nothing.
                            switch (position) {
                                case 0:
                                    EActivityStartHelper.build(getActivity(), DevAddPreActivity.class).navigation();
                                    break;
                                case 1:
                                    NewSceneHelper.createSceneAndGoNext(getActivity());
                                    break;
                                case 2:
                                    EActivityStartHelper.build(getActivity(), CaptureBaseActivity.class).navigation();
                                    break;
                                case 3:
                                    // applyNewGroup is tried with an empty name. A null result
                                    // shows the group_add_full message, and otherwise the name is
                                    // entered on GroupEditNameActivity.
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
            public void doOnClick(View view) {
                EActivityStartHelper.build(getActivity(), RoomManageActivity.class).navigation();
            }
        });
        // adpContainer is where onResume places the banner, and ad_root is the block both choices
        // hide.
        adpContainer = rootView.findViewById(R.id.adpContainer);
        ad_root = rootView.findViewById(R.id.ad_root);
        if (tv_will_like != null) {
            tv_will_like.setOnClickListener(v -> {
                // A single-choice list calls its listener as soon as an item is tapped, so there
                // is no confirm step. Either item hides ad_root, and only item 0 also calls
                // doAdIsShow with true.
                String[] items = {"长期关闭", "本次关闭"};
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ad_root.setVisibility(View.GONE);
                        if (which == 0) {

                            // Passes the application context, not the activity.
                            FnBannerAdUtil.doAdIsShow(ContextKeeper.getApplicationContext(), true);
                        }
                        dialog.dismiss();
                    }
                };
                // The dialog is kept in a field so the listeners built before it can dismiss it.
                // Each click builds and assigns a new dialog, with item 0 checked at first.
                dialog = new AlertDialog.Builder(getActivity()).setTitle("请选择").setSingleChoiceItems(items, 0, listener).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                    }
                }).create();
                dialog.show();

            });
        }
        // Replaces the click listener set above
        if (tv_will_like != null) {
            tv_will_like.setOnClickListener(v -> {
                // Same two choices as before: any tap hides ad_root, and index 0 also records the
                // setting through doAdIsShow.
                String[] items = {"长期关闭", "本次关闭"};
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ad_root.setVisibility(View.GONE);
                        if (which == 0) {

                            // Passes the activity as context.
                            FnBannerAdUtil.doAdIsShow(getActivity(), true);
                        }
                        dialog.dismiss();
                    }
                };
                dialog = new AlertDialog.Builder(getActivity()).setTitle("请选择").setSingleChoiceItems(items, 0, listener).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                    }
                }).create();
                dialog.show();

            });
        }


    }

    private void initData() {
        // Uses the child fragment manager, which is tied to this fragment's lifecycle rather than
        // the activity's.
        mRoomViewPagerAdapter = new RoomSceneViewPageAdapter(getChildFragmentManager(), mRoomList);
        mVpDevice.setAdapter(mRoomViewPagerAdapter);
        mTlRoom.setupWithViewPager(mVpDevice);
        // When the list already holds rooms from an earlier load, the first one is published as
        // current. It is tagged with this fragment's hashCode, the value
        // onEvent(EventRoomSelected) compares with fromHashCode.
        if (!mRoomList.isEmpty()) {
            RoomCacheHelper.setRoomInfo(mRoomList.get(0), this.hashCode());
        }
        setVpListener(true);
        // Fills the floor label and then mRoomList through loadRoom.
        reloadFloor();
    }

    private void setVpListener(boolean enable) {
        if (enable) {
            // setOnPageChangeListener holds one listener, so each call replaces the last one.
            // Passing null clears it.
            mVpDevice.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The position indexes mRoomList because the adapter was built over that list.
                    RoomCacheHelper.setRoomInfo(mRoomList.get(position), SceneFragment.this.hashCode());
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
        // A finished room load refills the pager from BLEControlHelper.
        loadRoom();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventRoomSelected event) {
        // Events without a room are ignored.
        if (event == null || event.roomInfo == null) {
            return;
        }
        // A selection that carries this fragment's own hashCode started here and is skipped, so it
        // does not loop back.
        if (this.hashCode() == event.fromHashCode) {
            ELogUtils.w("jyq_event", "onEvent EventRoomSelected, from current fragment, skip");
            return;
        }
        if (mVpDevice != null) {
            try {
                // The listener is detached while setCurrentItem runs, so a move caused by another
                // screen is not published again under this fragment's hash. For example, room id 7
                // at index 2 moves the pager to page 2 without calling setRoomInfo. If no id
                // matches, the pager stays where it is.
                setVpListener(false);
                for (int i = 0; i < mRoomList.size(); i++) {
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
        // The list is cleared first, then BLEControlHelper loads rooms for the activity and its
        // room list is copied in.
        mRoomList.clear();
        BLEControlHelper.getInstance().loadRoom(getActivity());
        mRoomList.addAll(BLEControlHelper.getInstance().getRoomList());
        // The adapter is null until initData runs, which is the case when an event triggers a load
        // before onCreateView.
        if (mRoomViewPagerAdapter != null) {
            mRoomViewPagerAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new FnBannerAdUtil is created on each resume and shows its banner in adpContainer.
        new FnBannerAdUtil(requireActivity(), adpContainer, "").showBannerAd();
        // Refreshed on each resume, so a family switched elsewhere shows when the user returns.
        loadFamilyName();
    }

    private void loadFamilyName() {
        if (mTvFamilyName != null) {
            // Skipped when the view has not been created yet.
            mTvFamilyName.setText(StorageHelper.readCurrentFamilyGlobal().name);
        }
    }

    private void reloadFloor() {
        // With no stored floor, or an id that matches no room, the floor label is hidden. Rooms
        // are reloaded after every floor change either way, also before onCreateView, whose
        // initData runs this again once the label exists.
        if (mTvFloor != null) {
            // Looks up the room record for the stored current-floor id.
            RoomInfo floorInfo = StorageHelper.roomQueryById(getActivity(), StorageHelper.readCurrentFloorRoomId());
            if (floorInfo != null) {
                mTvFloor.setVisibility(View.VISIBLE);
                mTvFloor.setText(getString(R.string.floor_current_name) + floorInfo.getName());
            } else {
                mTvFloor.setVisibility(View.GONE);
            }
        }
        loadRoom();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventFloorChanged eventFloorChanged) {
        ELogUtils.d("jyq_main", "scene-EventFloorChanged -->");
        // A floor change refreshes the label and reloads the rooms.
        reloadFloor();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventRoomListChange eventRoomListChange) {
        // A room list change goes through the same path, so the floor label is also refreshed.
        reloadFloor();
    }


}
