/*
 * Shows the voice-assistant services as a list and a skill code from VoiceSkillHelper.genCode,
 * which the copy button puts on the clipboard. initData fills mServiceList, which MyAdapter uses
 * as its data, so a row's position picks both its icon and name and the page it opens in initView.
 * onResume regenerates the code each time the page returns to the front. Two intent flags change
 * the page: a gateway flag shows the device name as the title plus a menu button to the Flutter
 * page, and an add-flow flag shows a Done link back to MainActivity.
 */
package com.norvidor.ble.fastcon.light.ui.me;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.helper.FlutterHelper;
import com.norvidor.ble.fastcon.light.helper.VoiceSkillHelper;
import com.norvidor.ble.fastcon.light.ui.MainActivity;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.h5.H5Activity;
import com.norvidor.ble.fastcon.light.ui.voice.VoiceBindActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

public class MeVoiceServiceActivity extends ETitleActivity {

    /**
     * Key for the DeviceInfo parcelable; it is read only when TAG_IS_GATEWAY is true.
     */
    public static final String FLAG_DATA           = "FLAG_DATA";
    public static final String TAG_IS_GATEWAY      = "TAG_IS_GATEWAY";
    /**
     * When true, the Done link is shown, for pages reached while adding a device.
     */
    public static final String FLAG_IS_FROM_ADD    = "FLAG_IS_FROM_ADD";

    private static final String URL_TMALL          = "https://skills.example/smart_home_skills/tianmao.html";
    private static final String URL_XIAODU         = "https://skills.example/smart_home_skills/xiaodu.html";
    private static final String URL_XIAOAI         = "https://skills.example/smart_home_skills/xiaoai.html";

    private TextView     mTvCode;
    private Button       mBtCopy;
    private TextView     mTvDone;
    private RecyclerView mRvContent;

    private MyAdapter mAdapter;

    /**
     * Shared with MyAdapter and the divider decoration, so each row maps to one entry here.
     */
    private List<VoiceServiceBean> mServiceList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBackgroundColorRes(R.color.white);
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_me_voice;
    }

    @Override
    protected void initData() {
        // Before initView, which gives a gateway's page its device name instead.
        setTitle(R.string.third_part_service);
        mServiceList.clear();
        mServiceList.add(new VoiceServiceBean(R.mipmap.icon_tmall, R.string.voice_tmall));
        mServiceList.add(new VoiceServiceBean(R.mipmap.icon_baidu, R.string.voice_baidu));
        mServiceList.add(new VoiceServiceBean(R.mipmap.icon_xiaoai, R.string.voice_xiaoai));
        mServiceList.add(new VoiceServiceBean(R.mipmap.icon_alexa, R.string.voice_alexa));
        mServiceList.add(new VoiceServiceBean(R.mipmap.icon_google, R.string.voice_google));
    }

    @Override
    protected void initView() {
        mRvContent = findViewById(R.id.rv_content);
        mTvCode = findViewById(R.id.tv_code);
        mBtCopy = findViewById(R.id.bt_copy);
        mTvDone = findViewById(R.id.tv_done);

        // Callers that set TAG_IS_GATEWAY must also pass a DeviceInfo under FLAG_DATA, because
        // devInfo.name is read with no null check.
        if (getIntent().getBooleanExtra(TAG_IS_GATEWAY, false)) {
            DeviceInfo devInfo = getIntent().getParcelableExtra(FLAG_DATA);
            setTitle(devInfo.name);
            setRightImgOnClickListener(R.mipmap.icon_menu_black, new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
                    // devInfo is captured by the click listener, so the menu opens the same device
                    // that set the title.
                    FlutterHelper.gotoFlutterActivity(mActivity, devInfo);
                }
            });
        }

        if (getIntent().getBooleanExtra(FLAG_IS_FROM_ADD, false)) {
            mTvDone.setVisibility(View.VISIBLE);
            mTvDone.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
                    // CLEAR_TOP brings an existing MainActivity forward and removes the activities
                    // above it in its task. back() then also closes this page, so the add flow
                    // ends on the main screen.
                    EActivityStartHelper.build(mActivity, MainActivity.class)
                        .addFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .navigation();
                    back();
                }
            });
        }

        mAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(mActivity));
        // The divider helper is passed mServiceList so the spacing matches the rows the adapter
        // shows.
        mRvContent.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mServiceList, true, 0, EConvertUtils.dip2px(EAppUtils.getApp(), 5.0f), 0, 5, 5));
        mRvContent.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int viewType) {
                // The cases follow the order in initData: 0 to 2 open H5 pages titled with the
                // row's name, and 3 and 4 open VoiceBindActivity with the Alexa or Google type.
                // Changing that order or adding rows means changing these cases, because any other
                // position does nothing.
                switch (position) {
                    case 0:
                        EActivityStartHelper.build(mActivity, H5Activity.class)
                            .withString(H5Activity.FLAG_URL, URL_TMALL)
                            .withString(H5Activity.FLAG_TITLE, getString(mAdapter.getItem(position).name))
                            .navigation();
                        break;
                    case 1:
                        EActivityStartHelper.build(mActivity, H5Activity.class)
                            .withString(H5Activity.FLAG_URL, URL_XIAODU)
                            .withString(H5Activity.FLAG_TITLE, getString(mAdapter.getItem(position).name))
                            .navigation();
                        break;
                    case 2:
                        EActivityStartHelper.build(mActivity, H5Activity.class)
                            .withString(H5Activity.FLAG_URL, URL_XIAOAI)
                            .withString(H5Activity.FLAG_TITLE, getString(mAdapter.getItem(position).name))
                            .navigation();
                        break;
                    case 3:
                        EActivityStartHelper.build(mActivity, VoiceBindActivity.class)
                            .withString(VoiceBindActivity.TAG_VOICE_TYPE, VoiceBindActivity.THIRD_TYPE_ALEXA)
                            .navigation();
                        break;
                    case 4:
                        EActivityStartHelper.build(mActivity, VoiceBindActivity.class)
                            .withString(VoiceBindActivity.TAG_VOICE_TYPE, VoiceBindActivity.THIRD_TYPE_GOOGLE)
                            .navigation();
                        break;
                }
            }
        });
    }

    @Override
    protected void setListener() {
        mBtCopy.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Copies whatever the code view shows, so the clipboard gets the code made on the
                // last onResume.
                if (mTvCode.getText() != null) {
                    putTextIntoClip(mTvCode.getText().toString());
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new code is generated on each resume, including the first time the page is shown and
        // each return from an H5 or binding page.
        refreshCode();
    }

    /**
     * The clip's label is the app name and its text is the code. The success toast is shown right
     * after setPrimaryClip, with no check of the result.
     */
    public void putTextIntoClip(String text) {
        //获取剪贴板管理器
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        //创建普通字符型ClipData
        ClipData clipData = ClipData.newPlainText(getString(R.string.app_name), text);
        //将ClipData内容放到系统剪贴板里。
        cm.setPrimaryClip(clipData);
        EToastUtils.show(getString(R.string.common_copy_success));
    }

    private void refreshCode() {
        // The code text is replaced with each call, so the copy button and the screen always
        // agree.
        mTvCode.setText(VoiceSkillHelper.genCode());
    }

    /**
     * Binds each service row to its name string and its icon, both taken from mServiceList.
     */
    class MyAdapter extends EBaseRecyclerAdapter<VoiceServiceBean> {

        public MyAdapter() {
            // Uses the activity's mServiceList itself, so rows reflect whatever initData put
            // there.
            super(mServiceList, R.layout.item_voice_service);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // name and icon are resource ids, a string and a drawable, and the icon is set as a
            // compound drawable of the name view.
            holder.setText(R.id.tv_name, getItem(position).name);
            holder.setTextViewDrawable(R.id.tv_name, getItem(position).icon, 0, 0, 0);
        }
    }

    /**
     * Pairs a drawable resource id with a string resource id for one service row.
     */
    private static class VoiceServiceBean {
        public int icon;
        public int name;

        public VoiceServiceBean(int icon, int name) {
            this.icon = icon;
            this.name = name;
        }
    }
}
