/*
 * Lists five app languages, marks the stored one with a check icon, and on a tap saves the new
 * language code, posts an EventRoomListChange and restarts the app at the splash screen in a fresh
 * task. The adapter wraps mLangList directly and keeps the checked row in mSelectedIndex, which
 * select updates before redrawing all rows.
 */
package com.norvidor.ble.fastcon.light.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.LangBean;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.SplashActivity;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomListChange;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MeLanguageActivity extends ETitleActivity {
    
    /**
     * Codes are saved with StorageHelper.saveLang and matched against readLang ignoring case; only
     * five of them are offered in the list built in initData.
     */
    public static final String ID_EN = "en";//英语
    public static final String ID_ES = "es";//西班牙语
    public static final String ID_IT = "it";//意语
    public static final String ID_FR = "fr";//法语
    public static final String ID_DE = "de";//德语
    public static final String ID_RU = "ru";//俄语
    public static final String ID_PT = "pt";//葡萄牙语
    public static final String ID_ZH = "zh-cn";//中文
    public static final String ID_JA = "ja";//日语
    public static final String ID_KO = "ko";//韩语
    public static final String ID_TR = "tr";//土耳其语
    public static final String ID_TH = "th";//泰语
    
    
    private MyAdapter mAdapter;
    private List<LangBean> mLangList = new ArrayList<>();
    private RecyclerView mRvContent;
    private TextView mTvTip;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.me_language);
    }
    
    @Override
    protected void initData() {
        // Cleared first so a repeated call does not duplicate rows; list order sets the row
        // positions used by the adapter and the click handler.
        mLangList.clear();
        mLangList.add(new LangBean(ID_EN, getString(R.string.me_lang_english)));
        mLangList.add(new LangBean(ID_ZH, getString(R.string.me_lang_chinese)));
        mLangList.add(new LangBean(ID_JA, getString(R.string.me_lang_ja)));
        mLangList.add(new LangBean(ID_FR, getString(R.string.me_lang_fr)));
        mLangList.add(new LangBean(ID_KO, getString(R.string.me_lang_ko)));
    }
    
    @Override
    protected void initView() {
        mRvContent = findViewById(R.id.rv_content);
        mTvTip = findViewById(R.id.tv_tip);
        mTvTip.setVisibility(View.INVISIBLE);
        mAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvContent.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mLangList, true, 0, EConvertUtils.dip2px(EAppUtils.getApp(), 5), 0, 7, 7));
        mRvContent.setAdapter(mAdapter);
        // Checks each row id against the stored code ignoring case, e.g. a stored "ZH-CN" matches
        // row 1 ("zh-cn"). If nothing matches, mSelectedIndex keeps its default 0 and the English
        // row shows as checked.
        for (int i = 0; i < mLangList.size(); i++) {
            if (mLangList.get(i).id.equalsIgnoreCase(StorageHelper.readLang())){
                mAdapter.select(i);
                break;
            }
        }
        
        mAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int viewId) {
                // Moves the check mark at once; the restart below then replaces this screen.
                mAdapter.select(position);
                // The row's code, not its display text, is stored, so the saved value is one of
                // the ID_ constants.
                StorageHelper.saveLang(mAdapter.getItem(position).id);
    
                // The event carries no data, so subscribers only learn that a change happened; it
                // is posted before the task is cleared.
                EventBus.getDefault().post(new EventRoomListChange());
                
                // CLEAR_TASK with NEW_TASK discards every activity in this task, so all screens
                // are created again after the new code is saved.
                EActivityStartHelper.build(mActivity, SplashActivity.class)
                        .addFlag(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .navigation();
                finish();
            }
        });
    }
    
    @Override
    protected int provideLayout() {
        return R.layout.activity_recycler;
    }
    
    @Override
    protected void setListener() {
    
    }
    
    
    class MyAdapter extends EBaseRecyclerAdapter<LangBean> {
        
        /**
         * Row index that shows the check icon; it stays 0 until select is called.
         */
        private int mSelectedIndex = 0;
        
        public MyAdapter() {
            super(mLangList, R.layout.item_single_text);
        }
        
        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.setText(R.id.tv_name, getItem(position).val);
            TextView tvState = holder.get(R.id.tv_state);
            // Sets the icon as the relative end drawable; rows that are not selected get 0, which
            // removes an icon left over from a recycled view.
            tvState.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,position == mSelectedIndex?R.mipmap.icon_selected:0,0);
        }
        
        public void select(int position){
            mSelectedIndex = position;
            // Rebinds every row, since both the old and the new selected rows have to change their
            // icon.
            notifyDataSetChanged();
        }
        
        public int getSelected(){
            return mSelectedIndex;
        }
    }
}
