/*
 * Shows the home screen used when there are no devices yet. It sets a greeting icon chosen by the
 * hour of day, shows the current family and floor, offers add-device and QR-scan buttons, and can
 * show an ad banner. Tapping the family name opens a popup that switches the database. Tapping the
 * floor label opens a popup that stores the chosen room id and relabels itself. The fragment stays
 * subscribed to EventBus from onCreate to onDestroy, and its alert, floor and room-list handlers
 * update the top bar and the floor label on the main thread once initView has assigned the view
 * fields.
 */
package com.norvidor.ble.fastcon.light.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.dev.DevAddPreActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventAlert;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventFloorChanged;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomListChange;
import com.norvidor.ble.fastcon.light.ui.scan.activity.CaptureBaseActivity;
import com.norvidor.ble.fastcon.light.util.BannerCommon;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.FnBannerAdUtil;
import com.norvidor.ble.fastcon.light.view.FamilyPopup;
import com.norvidor.ble.fastcon.light.view.FloorPopup;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.bun.miitmdid.content.ContextKeeper;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EmptyFragment extends BaseFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String                  mParam1;
    private String mParam2;
    private TextView mTvFamilyName;
    private TextView mBtAddDev;
    private TextView mBtQr;
    private TextView mTvTopPop;
    private ImageView mIvMorning;
    private TextView mTvFloor;

    public EmptyFragment() {
        // Required empty public constructor
    }

    /**
     * The two strings go into the argument Bundle so they survive re-creation of the fragment;
     * onCreate reads them back, and a null argument is stored and read back as null.
     */
    public static EmptyFragment newInstance(String param1, String param2) {
        EmptyFragment fragment = new EmptyFragment();
        Bundle        args     = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before any view exists, so an event can reach the subscribers below
        // while the view fields are still null; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // Arguments are null when the fragment is built with the bare constructor instead of
        // newInstance, and then both fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment manager attaches it to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_empty, container, false);
        initView(view);
        return view;
    }

    private Banner banner;
    private void initView(View view) {
        tv_will_like = view.findViewById(R.id.tv_will_like);
        banner = view.findViewById(R.id.banner);
        mBtAddDev = view.findViewById(R.id.bt_add_dev);
        mBtQr = view.findViewById(R.id.bt_qr);

        mTvFamilyName = view.findViewById(R.id.tv_smile);
        mTvTopPop = view.findViewById(R.id.tv_top_pop);
        mIvMorning = view.findViewById(R.id.iv_morning);
        mTvFloor = view.findViewById(R.id.tv_floor);

        // getHours gives the local hour from 0 to 23; for example 12 and 15 both get the noon
        // icon, while 20 and 5 fall through to the night icon.
        Date date = new Date();
        int currentH = date.getHours();
        if(currentH>=6 && currentH<11){ //上午
            mIvMorning.setImageResource(R.mipmap.icon_smile_yellow);
        } else if(currentH>=11 && currentH<13){ //中午
            mIvMorning.setImageResource(R.mipmap.icon_noon);
        } else if(currentH>=13 && currentH<19){ //下午
            mIvMorning.setImageResource(R.mipmap.icon_noon);
        } else { //晚上
            mIvMorning.setImageResource(R.mipmap.icon_night);
        }

        // 简版隐藏添加设备功能
        if (StorageHelper.isPhoneB()) {
            mBtAddDev.setVisibility(View.GONE);
        }
        if (null != tv_will_like){
            tv_will_like.setVisibility(View.VISIBLE);
        }
        mTvFamilyName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.icon_arrow_down, 0);
        mTvFamilyName.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The popup's position indexes this same list, so the list the popup shows and the
                // list read here must keep the same order.
                List<FamilyBean> list = StorageHelper.readAllFamilyList();
                new FamilyPopup(getActivity(), list, new EBaseRecyclerAdapter.OnClickListener() {
                    @Override
                    public void onClick(int position, int viewType) {
                        // This handler only switches the database; the family label is rewritten
                        // in onResume.
                        EDBHelperManger.getInstance().switchDatabase(list.get(position));
                    }
                }).show(mTvFamilyName);
            }
        });
        mTvFloor.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                ArrayList<RoomInfo> list = new ArrayList<>();
                // floorQueryAll fills the passed list in place rather than returning one.
                StorageHelper.floorQueryAll(list);
                new FloorPopup(getActivity(), list, false, new EBaseRecyclerAdapter.OnClickListener() {
                    @Override
                    public void onClick(int position, int viewType) {
                        RoomInfo info = list.get(position);
                        // The saved id is what reloadFloor reads back, so later floor or room
                        // events rebuild the same label from storage.
                        StorageHelper.saveCurrentFloorRoomId(info.getId());
                        mTvFloor.setText(getString(R.string.floor_current_name) + info.getName());
                    }
                }).show(mTvFamilyName);
            }
        });

        mBtAddDev.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                EActivityStartHelper.build(getActivity(), DevAddPreActivity.class).navigation();
            }
        });

        mBtQr.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                EActivityStartHelper.build(getActivity(), CaptureBaseActivity.class).navigation();
            }
        });

        // This is the first call that finds mTvFloor set; calls from events before this point
        // returned early.
        reloadFloor();


        //banner
        ImageView iv_close = view.findViewById(R.id.iv_close);
        ConstraintLayout banner_root = view.findViewById(R.id.banner_root);
        // The flag is read once per view creation, so a later change to it shows only when the
        // view is built again.
        if(StorageHelper.loadAdShow()) {
            banner_root.setVisibility(View.VISIBLE);
            iv_close.setOnClickListener(v->{
                // Index 0 is the long-term choice and is the only one passed on to doAdIsShow;
                // index 1 only hides the banner in this view.
                final  String[] items = {"长期关闭","本次关闭"};
                dialog=new AlertDialog.Builder(getActivity()).setTitle("请选择")
                        .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton){
                                banner_root.setVisibility(View.GONE);
                                if(whichButton==0){
                                    // The flag is written through the application context, so it
                                    // does not depend on this activity staying alive.
                                    FnBannerAdUtil.doAdIsShow(ContextKeeper.getApplicationContext(),true);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog.show();

            });
        }else{
            banner_root.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This is paired with the register call in onCreate, so the subscription covers the
        // fragment's whole lifetime, not just its view.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, after initView has assigned banner.
        BannerCommon.useBanner(banner,getActivity());

        if (mTvFamilyName != null) {
            // The family name is read fresh from storage on each resume, so a switch made
            // elsewhere shows when the screen comes back.
            mTvFamilyName.setText(StorageHelper.readCurrentFamilyGlobal().name);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventAlert alert) {
        String msg = StorageHelper.getCachedAlertMsg(alert);
        // The alert is cached above even before onCreateView; the bar shows it on the next alert.
        if (mTvTopPop == null) {
            return;
        }
        // An empty or null cached message hides the bar instead of leaving the previous text
        // visible.
        if (!TextUtils.isEmpty(msg)) {
            mTvTopPop.setVisibility(View.VISIBLE);
            mTvTopPop.setText(msg);
        } else {
            mTvTopPop.setVisibility(View.GONE);
        }
    }

    private void reloadFloor() {
        // This looks up the stored floor id. If no room is found, the label is hidden instead of
        // showing a stale name. Before onCreateView there is no label; initView runs this then.
        if (mTvFloor == null) {
            return;
        }
        RoomInfo roomInfo = StorageHelper.roomQueryById(getActivity(), StorageHelper.readCurrentFloorRoomId());
        if (roomInfo != null) {
            mTvFloor.setVisibility(View.VISIBLE);
            mTvFloor.setText(getString(R.string.floor_current_name) + roomInfo.getName());
        } else {
            mTvFloor.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventFloorChanged eventFloorChanged) {
        ELogUtils.d("jyq_main", "empty-EventFloorChanged -->");
        reloadFloor();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventRoomListChange eventRoomListChange) {
        reloadFloor();
    }

}
