/*
 * Renames a room passed in as a parcelable extra. The name field is prefilled, capped at 10
 * characters and blocks emoji. On confirm, the trimmed text must be non-empty and must not match
 * another room's name, ignoring case, before roomUpdate stores it and the screen closes. A clear
 * icon empties the field and is visible only while the field has text.
 */
package com.norvidor.ble.fastcon.light.ui.room;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EFilterUtil;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;

import java.util.List;

public class RoomEditNameActivity extends ETitleActivity {

    public static final String FLAG_DATA = "FLAG_DATA";
    private             EditText   mTvName;
    private             TextView   mTvTip;
    private             TextView   mTvReset;
    private             RoomInfo   mRoomInfo;
    private             ImageView  mIvDel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.common_change_name);
    }

    @Override
    protected void initData() {
        // initView reads mRoomInfo immediately, so this extra must be present.
        mRoomInfo = getIntent().getParcelableExtra(FLAG_DATA);
    }

    @Override
    protected void initView() {
        mTvName = findViewById(R.id.tv_name);
        mIvDel = findViewById(R.id.iv_del);
        mTvReset = findViewById(R.id.tv_reset);
        mTvTip = findViewById(R.id.tv_tip);
        mTvTip.setVisibility(View.GONE);
        mTvName.setText(mRoomInfo.getName());
        mTvName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), EFilterUtil.getInputFilterProhibitEmoji()});

        mTvReset.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The text is trimmed before the check, so input made only of spaces counts as
                // empty.
                if (TextUtils.isEmpty(mTvName.getText().toString().trim())) {
                    EToastUtils.show(getString(R.string.toast_name_null));
                    return;
                }
                String nameStr = mTvName.getText().toString().trim();
                boolean nameExist = false;
                List<RoomInfo> list = BLEControlHelper.getInstance().getRoomList();
                // The loop skips the room's own id, so saving the current name or changing only
                // its case is allowed; typing "Kitchen" while another room is named "kitchen"
                // counts as a conflict.
                for (RoomInfo roomInfo : list) {  //名称重复
                    if (roomInfo.getId() != mRoomInfo.getId() && roomInfo.getName().equalsIgnoreCase(nameStr)) {
                        nameExist = true;
                    }
                }
                if (nameExist) {
                    EAlertUtils.showSimpleDialog(getString(R.string.alert_room_name_conflict), null);
                    return;
                }
                // The trimmed text is what gets stored, so leading and trailing spaces never reach
                // storage.
                mRoomInfo.setName(nameStr);
                StorageHelper.roomUpdate(mRoomInfo);
                back();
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
                // INVISIBLE rather than GONE keeps the icon's space, so the field doesn't shift as
                // it toggles.
                mIvDel.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });

        mIvDel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Setting null empties the field, and the watcher above then hides this icon.
                mTvName.setText(null);
            }
        });
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_me_edit_user_name;
    }
}
