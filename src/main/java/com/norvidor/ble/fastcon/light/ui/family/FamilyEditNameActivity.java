/*
 * Creates a new family when started without a FamilyBean extra, or renames the given one. initData
 * picks the mode and loads the server list, and initView builds the single-select region picker
 * and the save action, which relies on both fields being set first. Saving trims the name and
 * rejects empty names and names already used by another family. It then either stores a new family
 * and switches to its database, or stores the rename and, for the current family, updates the
 * global copy and posts EventFamilyChanged. The region picker is shown and saved only in create
 * mode.
 */
package com.norvidor.ble.fastcon.light.ui.family;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.bean.ServerInfo;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.helper.ServerHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventFamilyChanged;
import com.norvidor.ble.fastcon.light.util.BLPhoneUtils;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.EFilterUtil;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FamilyEditNameActivity extends ETitleActivity {

    /**
     * Intent extra key for the family to rename; its absence selects create mode.
     */
    public static final String FLAG_DATA = "FLAG_DATA";

    private EditText       mTvName;
    private TextView       mTvReset;
    private TextView       mTvTip;
    private RecyclerView   mRvContent;
    private TextView       mTvTitle;
    private ImageView      mIvDel;
    private FamilyBean     mFamilyInfo;
    private List<ServerInfo> mServerList;
    private MyAdapter      mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_family_create;
    }

    @Override
    protected void initData() {
        mFamilyInfo = getIntent().getParcelableExtra(FLAG_DATA);
        if(mFamilyInfo == null) {
            setTitle(getString(R.string.title_create_family));
        } else {
            setTitle(getString(R.string.common_change_name));
        }

        mServerList = ServerHelper.getInstance().getList();
    }

    @Override
    protected void initView() {
        mTvName = findViewById(R.id.tv_name);
        mIvDel = findViewById(R.id.iv_del);
        mTvReset = findViewById(R.id.tv_reset);
        mTvTip = findViewById(R.id.tv_tip);
        mTvTitle = findViewById(R.id.tv_title);
        mRvContent = findViewById(R.id.rv_content);

        // Names are capped at 10 characters and emoji input is filtered out.
        mTvName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), EFilterUtil.getInputFilterProhibitEmoji()});
        // Rename mode hides the region tip, title and picker, since the region is saved only when
        // creating.
        if(mFamilyInfo!=null){
            mTvName.setText(mFamilyInfo.name);
            mTvTip.setVisibility(View.GONE);
            mTvTitle.setVisibility(View.GONE);
            mRvContent.setVisibility(View.GONE);
        }

        mAdapter = new MyAdapter(mServerList);
        mRvContent.setLayoutManager(new GridLayoutManager(EAppUtils.getApp(), 3));
        mRvContent.addItemDecoration(
                EDividerUtil.getDefault(EAppUtils.getApp(), mServerList, true, 0, 10, 0, 5, 5));
        mRvContent.setAdapter(mAdapter);
        // Index 2 is the default selection, kept when the phone's country is empty or listed by no
        // server.
        mAdapter.selectPosition(2);
        // Preselect the server whose region list contains the phone's country
        String countryStrong = BLPhoneUtils.getCountryStrong();
        ELogUtils.d("jyq_local", "country: " + countryStrong);
        if(!TextUtils.isEmpty(countryStrong)) {
            // The loop does not stop at a match, so if several servers list the country, the last
            // one is the final selection.
            for (int i = 0; i < mServerList.size(); i++) {
                List<String> localList = mServerList.get(i).parseLocal();
                ELogUtils.d("jyq_local", "localList: " + JSON.toJSONString(localList));
                if(localList.contains(countryStrong)){
                    mAdapter.selectPosition(i);
                }
            }
        }

        mTvReset.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (TextUtils.isEmpty(mTvName.getText().toString().trim())) {
                    EToastUtils.show(getString(R.string.toast_name_null));
                    return;
                }

                // maxIndex gathers the highest index over every stored family, the renamed one
                // included, because it is updated before the skip below.
                int maxIndex = 0;
                boolean showConflictConfirm = false;
                String newFamilyName = mTvName.getText().toString().trim();

                for (FamilyBean bean : StorageHelper.readAllFamilyList()) {
                    maxIndex = Math.max(maxIndex, bean.index);

                    // Skipping the family being renamed lets it keep its own name, or change only
                    // its case, without a conflict.
                    if(mFamilyInfo != null && bean.id.equalsIgnoreCase(mFamilyInfo.id)) {
                        continue;
                    }

                    // The trimmed new name is compared ignoring case. Example: with stored Home
                    // (index 1) and Office (index 3), entering home conflicts, while entering
                    // Cabin creates a family with index 4.
                    if(bean.name.equalsIgnoreCase(newFamilyName)) {
                        showConflictConfirm = true;
                    }
                }

                if(showConflictConfirm) {
                    EAlertUtils.showSimpleDialog(getString(R.string.alert_room_name_conflict), null);
                } else {
                    if(mFamilyInfo == null) {
                        // The new family's index is one above the largest existing index.
                        FamilyBean familyBean = new FamilyBean(maxIndex+1, newFamilyName, null, true);
                        StorageHelper.createOrUpdateInFamilyList(familyBean);
                        // The new family is stored in the list before the database is switched to
                        // it, and the picked region host is saved last.
                        EDBHelperManger.getInstance().switchDatabase(familyBean);
                        EBaseApplication.createDefaultFamily();
                        StorageHelper.saveRegion(mAdapter.getSelected().host);
                    } else {
                        mFamilyInfo.name = newFamilyName;
                        StorageHelper.createOrUpdateInFamilyList(mFamilyInfo);
                        // Families are matched by key here, not id. Only renaming the current
                        // family updates the global copy and posts EventFamilyChanged, whose
                        // needRestart keeps its default of true.
                        if(mFamilyInfo.key.equals(StorageHelper.readCurrentFamilyGlobal().key)) {
                            StorageHelper.saveCurrentFamilyGlobal(mFamilyInfo);
                            EventBus.getDefault().post(new EventFamilyChanged(mFamilyInfo));
                        }
                    }
                    back();
                }
            }
        });
    }

    @Override
    protected void setListener() {
        mTvName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE hides the clear icon for empty text while keeping its
                // space.
                mIvDel.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        mIvDel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Clearing the text fires afterTextChanged above, which hides this icon.
                mTvName.setText(null);
            }
        });
    }

    /**
     * Single-select grid of servers; a selected cell shows white text on a yellow rounded
     * background, the others gray text on white.
     */
    class MyAdapter extends EBaseRecyclerAdapter<ServerInfo> {

        public MyAdapter(List<ServerInfo> data) {
            super(data, R.layout.item_text_center);
            setAutoSelect(true);
            setSingleSelectMode(true);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.setText(R.id.tv_name, getItem(position).name);
            holder.setTextColorRes(R.id.tv_name, isSelected(position) ? R.color.white : R.color.text_gray);
            holder.setBackgroundRes(R.id.tv_name, isSelected(position) ? R.drawable.shape_bg_yellow_round : R.drawable.shape_bg_white_round);
        }

        /**
         * Returns the first entry of getSelection(); saving in create mode uses its host as the
         * region.
         */
        public ServerInfo getSelected(){
            return getSelection().get(0);
        }
    }

}
