/*
 * Settings screen of the app's "Me" tab: shows the current family's name, a list of setting rows,
 * and a banner ad that can be hidden. initData builds the rows from stored data, and MyAdapter
 * draws them through the shared mSettings list. A row tap opens an activity picked by list
 * position, and tapping the name opens a popup that switches the family database. The fragment
 * registers with EventBus in onCreate, and the onEvent handlers refresh the family name, the whole
 * list, or single row values when other screens post changes.
 */
package com.norvidor.ble.fastcon.light.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.bean.NameValueBean;
import com.norvidor.ble.fastcon.light.bean.ServerInfo;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.helper.ServerHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventADShow;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventDevChange;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventFamilyChanged;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventHostChange;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomListChange;
import com.norvidor.ble.fastcon.light.ui.me.MeAboutActivity;
import com.norvidor.ble.fastcon.light.ui.me.MeHelpActivity;
import com.norvidor.ble.fastcon.light.ui.me.MeLanguageActivity;
import com.norvidor.ble.fastcon.light.ui.me.MeShareDevActivity;
import com.norvidor.ble.fastcon.light.ui.me.MeVoiceServiceActivity;
import com.norvidor.ble.fastcon.light.ui.room.RoomManageActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.FnBannerAdUtil;
import com.norvidor.ble.fastcon.light.view.BLListAlert;
import com.norvidor.ble.fastcon.light.view.FamilyPopup;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import com.bun.miitmdid.content.ContextKeeper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String  mParam1;
    private String  mParam2;
    private RelativeLayout mRlTitleBar;
    private TextView    mTvName;
    private RecyclerView mRvContent;
    private MyAdapter   mAdapter;
    /**
     * Backing list shared by reference with MyAdapter and the divider decoration, so it is mutated
     * in place (cleared and refilled) rather than replaced.
     */
    private List<SettingBean> mSettings = new ArrayList<>();
    /**
     * Display name and host pairs, one per ServerHelper entry; the name is a resolved string
     * resource and the value is the host used when saving a region.
     */
    private List<NameValueBean<String>> mServerList = new ArrayList<>();

    public MeFragment() {
    }

    /**
     * Standard fragment factory: values travel in the arguments Bundle so they survive recreation,
     * and onCreate copies them into mParam1 and mParam2.
     */
    public static MeFragment newInstance(String param1, String param2) {
        MeFragment fragment = new MeFragment();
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
        // Registering here, before onCreateView, means events can arrive while the views are still
        // null; loadFamilyName guards against that.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        initView(view);
        initData();
        return view;
    }


    /**
     * Uses the default thread mode, so it runs on whatever thread posted the event. It reads the
     * static flag EventADShow.isShow rather than a value on the event. INVISIBLE keeps the label's
     * layout space.
     */
    @Subscribe
    public void onEvent(EventADShow event) {
        if (EventADShow.isShow) {
            tv_will_like.setVisibility(View.VISIBLE);
        } else {
            tv_will_like.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on every onResume, building a new FnBannerAdUtil bound to adpContainer each time.
     */
    private void showBannerAd() {
        fnBannerAdUtil = new FnBannerAdUtil(requireActivity(), adpContainer, "");
        fnBannerAdUtil.showBannerAd();
    }

    private void initView(View view) {
        tv_will_like = view.findViewById(R.id.tv_will_like);
        ad_root = view.findViewById(R.id.ad_root);
        mRlTitleBar = view.findViewById(R.id.rl_title_bar);
        mTvName = view.findViewById(R.id.tv_name);
        mRvContent = view.findViewById(R.id.rv_content);
        adpContainer = view.findViewById(R.id.adpContainer);
        // Shows the stored user name at first; onResume runs after onCreateView and replaces it
        // with the current family name.
        mTvName.setText(StorageHelper.readUserName());
        mAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The divider reads the same mSettings list the adapter uses; the 10 dp value is converted
        // to pixels for the current screen density.
        mRvContent.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mSettings,
                true, 0,
                EConvertUtils.dip2px(EAppUtils.getApp(), 10),
                0, 1, 1));
        mRvContent.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int id) {
                // Positions must match the row order built in initData, which drops two rows when
                // isPhoneB is true. Full list: 0 third-party service, 1 feedback, 2 share, 3
                // language, 4 room management, 5 device count, 6 about. Short list: 0 feedback, 1
                // language, 2 room management, 3 device count, 4 about. The device-count row has
                // no case, so tapping it does nothing.
                if (!StorageHelper.isPhoneB()) {
                    switch (position) {
                        case 0:// 第三方服务
                            EActivityStartHelper.build(getActivity(), MeVoiceServiceActivity.class).navigation();
                            break;
                        case 1://意见反馈
                            EActivityStartHelper.build(getActivity(), MeHelpActivity.class).navigation();
                            break;
                        case 2://分享设备
                            EActivityStartHelper.build(getActivity(), MeShareDevActivity.class).navigation();
                            break;
                        case 3:// 语言切换
                            EActivityStartHelper.build(getActivity(), MeLanguageActivity.class).navigation();
                            break;
                        case 4:
                            //房间管理
                            EActivityStartHelper.build(getActivity(), RoomManageActivity.class).navigation();
                            break;
                        case 6:// 关于
                            EActivityStartHelper.build(getActivity(), MeAboutActivity.class).navigation();
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:// 意见反馈
                            EActivityStartHelper.build(getActivity(), MeHelpActivity.class).navigation();
                            break;
                        case 1:// 语言切换
                            EActivityStartHelper.build(getActivity(), MeLanguageActivity.class).navigation();
                            break;
                        case 2:// 房间管理
                            EActivityStartHelper.build(getActivity(), RoomManageActivity.class).navigation();
                            break;
                        case 4:// 关于
                            EActivityStartHelper.build(getActivity(), MeAboutActivity.class).navigation();
                            break;
                    }
                }
            }
        });

        mTvName.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The list read here is captured by the popup callback, so the tapped position
                // indexes the same snapshot the popup displays.
                List<FamilyBean> familyList = StorageHelper.readAllFamilyList();
                FamilyPopup familyPopup = new FamilyPopup(getActivity(), familyList, new EBaseRecyclerAdapter.OnClickListener() {
                    @Override
                    public void onClick(int position, int id) {
                        //切换家庭
                        EDBHelperManger.getInstance().switchDatabase(familyList.get(position));
                    }
                });
                familyPopup.show(mTvName);
            }
        });

        // Tapping the ad label offers two choices: close long-term or close this time only.
        if (this.tv_will_like != null) {
            this.tv_will_like.setOnClickListener(v -> {
                String[] items = new String[]{"长期关闭", "本次关闭"};
                // Item 0 is preselected. The dialog is kept in a field so the inner listeners can
                // dismiss it.
                this.dialog = new AlertDialog.Builder(this.getActivity()).setTitle("请选择").setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Either choice hides the whole ad area for this view.
                        MeFragment.this.ad_root.setVisibility(View.GONE);
                        // Only the long-term choice (which == 0) records the setting through
                        // doAdIsShow; the one-time choice only hides the view.
                        if (which == 0) {
                            FnBannerAdUtil.doAdIsShow(ContextKeeper.getApplicationContext(), true);
                        }

                        MeFragment.this.dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MeFragment.this.dialog.dismiss();
                    }
                }).create();
                this.dialog.show();
            });
        }
    }

    /**
     * Lets the user pick a server region and writes the chosen row's display name into the row at
     * pos. The alert's item order matches mServerList, so the returned index i maps straight back
     * to a host.
     */
    private void selectRegion(final int pos) {
        String[] list = new String[mServerList.size()];
        for (int i = 0; i < mServerList.size(); i++) {
            list[i] = mServerList.get(i).name;
        }
        BLListAlert.showAlert(getActivity(), getString(R.string.common_region_chose_tips), list, getString(R.string.common_cancel), new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int i) {
                // The host string is saved, not the display name; getRegionName maps it back for
                // display.
                StorageHelper.saveRegion(mServerList.get(i).val);
                mSettings.get(pos).val = mServerList.get(i).name;
                mAdapter.notifyItemChanged(pos);
            }
        }, null);
    }

    /**
     * Called from onCreateView and again on every EventRoomListChange, so the room and device
     * counts are re-queried each time.
     */
    private void initData() {
        for (ServerInfo item : ServerHelper.getInstance().getList()) {
            mServerList.add(new NameValueBean<String>(getString(item.name), item.host));
        }

        // Rows are rebuilt from scratch so their order always matches the position switch in the
        // click listener.
        mSettings.clear();
        if (!StorageHelper.isPhoneB()) {
            mSettings.add(new SettingBean(getString(R.string.third_part_service), R.mipmap.icon_me_voice));
        }
        mSettings.add(new SettingBean(getString(R.string.common_third_party_help), R.mipmap.icon_me_feedback));
        if (!StorageHelper.isPhoneB()) {
            mSettings.add(new SettingBean(getString(R.string.me_share_device), R.mipmap.icon_me_share));
        }
        mSettings.add(new SettingBean(getString(R.string.me_language), R.mipmap.icon_me_lang));
        // Room-management row shows the count returned by roomQueryAllNorFloor and keeps the
        // arrow. With 3 rooms it reads "3".
        mSettings.add(new SettingBean(getString(R.string.device_title_room_manage), String.valueOf(StorageHelper.roomQueryAllNorFloor().size()), R.mipmap.icon_me_room_manage, true));
        // Device-count row is built with clickable false, so it shows its count with no arrow.
        mSettings.add(new SettingBean(getString(R.string.me_family_dev_cnt), String.valueOf(StorageHelper.devQueryAll().size()), R.mipmap.icon_me_dev_all, false));
        mSettings.add(new SettingBean(getString(R.string.me_about), R.mipmap.icon_me_about));
        // The adapter is created in initView before this first runs from onCreateView, so the null
        // check only matters if initData is reached without a view.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Case-insensitive match of a stored host against the known server hosts. Returns "Unknown"
     * when nothing matches. host must not be null, since equalsIgnoreCase is called on it.
     */
    private String getRegionName(String host) {
        for (NameValueBean<String> bean : mServerList) {
            if (host.equalsIgnoreCase(bean.val)) {
                return bean.name;
            }
        }
        return "Unknown";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Showing the ad and reloading the family name here refreshes both each time the tab
        // becomes visible again.
        showBannerAd();
        loadFamilyName();
    }

    /**
     * Shows the name of the family read from storage. The null check covers events that arrive
     * before onCreateView has bound the view.
     */
    private void loadFamilyName() {
        if (mTvName != null) {
            mTvName.setText(StorageHelper.readCurrentFamilyGlobal().name);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventFamilyChanged event) {
        ELogUtils.d("jyq_main", "me-EventFamilyChanged -->");
        // A change event with no family bean is ignored; otherwise the name is re-read from
        // storage rather than taken from the event.
        if (event.familyBean != null) {
            loadFamilyName();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventRoomListChange event) {
        initData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventHostChange event) {
        ELogUtils.d("jyq_main", "me-EventHostChange -->");
        for (int i = 0; i < mSettings.size(); i++) {
            if (mSettings.get(i).name.equals(getString(R.string.cloud_server))) {
                mSettings.get(i).val = getRegionName(StorageHelper.readRegion());
                mAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventDevChange event) {
        // getString needs the fragment to be attached to an activity, so events posted while the
        // fragment is detached are dropped.
        if (!this.isAdded()) {
            return;
        }
        ELogUtils.d("jyq_main", "me-EventDevChange -->" + hashCode());
        for (int i = 0; i < mSettings.size(); i++) {
            // The row is found by title instead of by index because its position depends on
            // isPhoneB (5 or 3).
            if (mSettings.get(i).name.equals(getString(R.string.me_family_dev_cnt))) {
                mSettings.get(i).val = String.valueOf(StorageHelper.devQueryAll().size());
                mAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Inner class so it can pass the outer mSettings list to the base adapter. Rows are drawn with
     * the item_single_text layout.
     */
    class MyAdapter extends EBaseRecyclerAdapter<SettingBean> {
        public MyAdapter() {
            super(mSettings, R.layout.item_single_text);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.setText(R.id.tv_name, getItem(position).name);
            holder.setTextViewDrawable(R.id.tv_name, getItem(position).icon, 0, 0, 0);
            // Rows made with the two-argument SettingBean constructor have a null val, so their
            // state text is set from null.
            holder.setText(R.id.tv_state, getItem(position).val);

            // Clickable rows get a gray right arrow as the right drawable. Other rows have all
            // drawables cleared, because recycled holders may still show an arrow from an earlier
            // bind.
            if (getItem(position).clickable) {
                holder.setTextViewDrawable(R.id.tv_state, 0, 0, R.mipmap.icon_arrow_right_gray, 0);
            } else {
                holder.setTextViewDrawable(R.id.tv_state, 0, 0, 0, 0);
            }
        }
    }

    /**
     * One settings row: a title, an optional state value shown on the right, a left icon resource,
     * and whether it shows the arrow.
     */
    public static class SettingBean {
        public String  name;
        public String  val;
        public int     icon;
        public boolean clickable = true; //是否有跳转

        /**
         * For plain navigation rows: val stays null and clickable keeps its default of true.
         */
        public SettingBean(String name, int icon) {
            this.name = name;
            this.icon = icon;
        }

        public SettingBean(String name, String val, int icon, boolean clickable) {
            this.name = name;
            this.val = val;
            this.icon = icon;
            this.clickable = clickable;
        }

        /**
         * Leaves icon at 0, so no resource id is given for the left drawable.
         */
        public SettingBean(String name, String val, boolean clickable) {
            this.name = name;
            this.val = val;
            this.clickable = clickable;
        }
    }
}
