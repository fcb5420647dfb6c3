/*
 * Creates a fixed group or renames one, depending on whether a group came in the intent. With no
 * group, saving reserves a new group and moves straight on to device selection. With a group, its
 * name is prefilled, and saving writes the new name back and closes the screen. Either path first
 * rejects blank names and names that match another group's name ignoring case. A text watcher
 * keeps the clear icon in step with the field's content.
 */
package com.norvidor.ble.fastcon.light.ui.group;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.helper.NewFixedGroupHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EFilterUtil;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;

import java.util.List;

public class GroupEditNameActivity extends ETitleActivity {

    /**
     * Intent extra key for the group to rename; if it is absent, the screen works in create mode.
     */
    public static final String FLAG_DATA = "FLAG_DATA";
    private EditText mTvName;
    private ImageView mIvDel;
    private TextView mTvReset;
    private FixedGroupInfo mGroupInfo;
    private TextView mTvTip;

    @Override
    protected void initData() {
        mGroupInfo = getIntent().getParcelableExtra(FLAG_DATA);
    }

    @Override
    protected void initView() {
        mTvName = findViewById(R.id.tv_name);
        mIvDel = findViewById(R.id.iv_del);
        mTvReset = findViewById(R.id.tv_reset);
        mTvTip = findViewById(R.id.tv_tip);
        mTvTip.setVisibility(View.GONE);
        if (mGroupInfo == null) {
            setTitle(R.string.common_create_group);
            // In create mode the clear icon starts GONE. The watcher later switches it to VISIBLE
            // or INVISIBLE as text is typed or cleared.
            mIvDel.setVisibility(View.GONE);
        } else {
            setTitle(R.string.common_change_name);
            mTvName.setText(mGroupInfo.name);
        }

        // Caps the name at 10 characters and blocks emoji at input time, so the save handler only
        // has to check for blank and duplicate names.
        mTvName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), EFilterUtil.getInputFilterProhibitEmoji()});

        mTvReset.setOnClickListener(new OnSingleClickListener() {
           @Override
           public void doOnClick(View v) {
               // The text is trimmed before the check, so a name made only of spaces counts as
               // empty.
               if (TextUtils.isEmpty(mTvName.getText().toString().trim())) {
                   EToastUtils.show(getString(R.string.toast_name_null));
                   return;
               }
               String name = mTvName.getText().toString().trim();
               //检测名称是否冲突
               boolean isSame = false;
               // Compared against every stored group except the one being renamed (matched by
               // fixedId), ignoring case. Renaming to "kitchen" conflicts with another group
               // called "Kitchen", but changing only the case of this group's own name is allowed.
               List<FixedGroupInfo> groupAllList = StorageHelper.groupQueryAll();
               for (FixedGroupInfo item : groupAllList) {
                   if (mGroupInfo != null) {
                       if (item.fixedId == mGroupInfo.fixedId) {
                           continue;
                       }
                   }
                   if (item.name.equalsIgnoreCase(name)) {
                       isSame = true;
                   }
               }
               if (isSame) {
                   EAlertUtils.showSimpleDialog(getString(R.string.alert_room_name_conflict), null);
               } else {
                   if (mGroupInfo == null) {
                       // A null result means no new group could be reserved, which the user sees
                       // as the group list being full.
                       FixedGroupInfo groupInfo = NewFixedGroupHelper.applyNewGroup(name);
                       if (groupInfo == null) {
                           EToastUtils.show(R.string.group_add_full);
                       } else {
                           // The new group goes straight on to device selection with ACTION_CREATE.
                           EActivityStartHelper.build(mActivity, GroupSelectDevActivity.class)
                                   .withParcelable(GroupSelectDevActivity.FLAG_DATA, groupInfo)
                                   .withInt(GroupSelectDevActivity.FLAG_ACTION, GroupSelectDevActivity.ACTION_CREATE)
                                   .navigation();
                       }
                   } else {
                       // The name is set on the object before saving. The screen closes only if
                       // groupCreateOrUpdate reports success; otherwise it stays open.
                       mGroupInfo.name = name;
                       if (StorageHelper.groupCreateOrUpdate(mGroupInfo)) {
                           back();
                       }
                   }
               }

           }
        });
    }

    @Override
    protected void setListener() {
        mTvName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Turns INVISIBLE rather than GONE when the field is empty, so the icon keeps its
                // layout space.
                mIvDel.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });

        mIvDel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Clearing the text fires afterTextChanged, which hides this icon again.
                mTvName.setText(null);
            }
        });
    }

    @Override
    protected int provideLayout() {
        // Reuses the user-name edit layout, which supplies the ids looked up in initView.
        return R.layout.activity_me_edit_user_name;
    }
}
