/*
 * Adds a room to the current floor. The user picks one of twelve preset names in a four-column,
 * single-select grid, where the last entry lets them type a custom name. On save, the selected
 * position is mapped to a room key through FloorManageHelper.ROOM_TYPE_ARRAY, and a custom name is
 * checked for being empty or already used. FloorManageHelper then returns a new room id or an
 * error code, and repeated preset rooms get a number suffix. The room is stored with
 * StorageHelper.roomCreate and the page closes. mRoomNameList is shared by the adapter, the
 * divider and the save handler, so one position indexes both the names and the key array.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.EFilterUtil;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

public class RoomCreateActivity extends ETitleActivity {

    private EditText     mTvName;
    private ImageView    mIvDel;
    private TextView     mTvReset;
    private TextView     mTvTip;
    private RecyclerView mRvContent;
    private LinearLayout mLlEditName;

    private MyAdapter mAdapter;

    /**
     * Order matters: position 11 must stay the custom entry and each index must line up with
     * ROOM_TYPE_ARRAY.
     */
    private List<String> mRoomNameList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.device_room_add);
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_room_create;
    }

    @Override
    protected void initData() {
        mRoomNameList.clear();
        mRoomNameList.add(getString(R.string.device_room_keting));
        mRoomNameList.add(getString(R.string.device_room_zhuwo));
        mRoomNameList.add(getString(R.string.device_room_ciwo));
        mRoomNameList.add(getString(R.string.device_room_canting));
        mRoomNameList.add(getString(R.string.device_room_shufang));
        mRoomNameList.add(getString(R.string.device_room_kefang));
        mRoomNameList.add(getString(R.string.device_room_yangtai));
        mRoomNameList.add(getString(R.string.device_room_chufang));
        mRoomNameList.add(getString(R.string.device_room_weisheng));
        mRoomNameList.add(getString(R.string.device_room_xuanguan));
        mRoomNameList.add(getString(R.string.device_room_tingyuan));
        mRoomNameList.add(getString(R.string.device_room_custom));
    }

    @Override
    protected void initView() {
        mTvName = findViewById(R.id.tv_name);
        mIvDel = findViewById(R.id.iv_del);
        mTvReset = findViewById(R.id.tv_reset);
        mTvTip = findViewById(R.id.tv_tip);
        mRvContent = findViewById(R.id.rv_content);
        mLlEditName = findViewById(R.id.ll_edit_name);

        // Custom names are capped at 10 characters and emoji are filtered out as they are typed.
        mTvName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), EFilterUtil.getInputFilterProhibitEmoji(),});

        mAdapter = new MyAdapter(mRoomNameList);
        mRvContent.setLayoutManager(new GridLayoutManager(EAppUtils.getApp(), 4));
        mRvContent.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mRoomNameList, true, 0, 10, 0, 1, 1));
        mRvContent.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int viewType) {
                // Only the last entry, the custom one at index 11, shows the name field; any other
                // choice hides it.
                if (position == 11) {
                    mLlEditName.setVisibility(View.VISIBLE);
                } else {
                    mLlEditName.setVisibility(View.GONE);
                }
            }
        });
        // The page opens with the custom entry selected, so saving without tapping a row uses the
        // typed name.
        mAdapter.selectPosition(11);


        mTvReset.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // The selected position indexes the key array and the name list alike. The typed
                // name is required and checked only when the key equals 0x0c.
                int key = FloorManageHelper.ROOM_TYPE_ARRAY[mAdapter.getSelectedId()];
                String roomName = mRoomNameList.get(mAdapter.getSelectedId());
                if (key == 0x0c) {
                    // Trimming means a name made only of spaces counts as empty and is rejected.
                    if (TextUtils.isEmpty(mTvName.getText().toString().trim())) {
                        EToastUtils.show(getString(R.string.toast_name_null));
                        return;
                    }
                    roomName = mTvName.getText().toString().trim();
                    boolean isConflict = false;

                    // Compared without case against every existing room, so a typed "den"
                    // conflicts with a stored "Den".
                    for (RoomInfo s : BLEControlHelper.getInstance().getRoomList()) {
                        if (s.getName().equalsIgnoreCase(roomName)) {
                            isConflict = true;
                        }
                    }
                    if(isConflict) {
                        EAlertUtils.showSimpleDialog(getString(R.string.alert_room_name_conflict), null);
                        return;
                    }
                }

                // The new room goes on the floor that holds the stored current floor room id.
                int currentFloorIndex = FloorManageHelper.getFloorIndex(StorageHelper.readCurrentFloorRoomId());
                // A result of -1 or -2 is an error code, handled below after the naming step.
                int roomId = FloorManageHelper.genNewRoomId(currentFloorIndex, key, BLEControlHelper.getInstance().getRoomList());
                int index = -1;
                // Keys 5 and below get a suffix from the id's offset. Example: key 2 on floor 1
                // gives a base of 2*2 + 32*1 + 10 = 46, so id 46 gives index 0 and a "2" suffix,
                // 47 gives index 1 and "3", and any other id keeps the name. For keys above 5,
                // index stays -1.
                if (key <= 5) {
                    index = roomId - (key * 2 + 32 * currentFloorIndex + 10);
                    if (index == 0) {
                        roomName = roomName + "2";
                    } else if (index == 1) {
                        roomName = roomName + "3";
                    }
                }
                // The error checks run after the suffix step, so a name built from a negative id
                // is dropped and nothing is stored.
                if (roomId == -1) {
                    EAlertUtils.showSimpleDialog(getString(R.string.alert_room_default_already_existed), null);
                } else if (roomId == -2) {
                    EAlertUtils.showSimpleDialog(getString(R.string.alert_room_max_cnt_reached), null);
                } else {
                    // index is passed on as computed: -1 for keys above 5, otherwise the id's
                    // offset from the key's base.
                    StorageHelper.roomCreate(key, index, new RoomInfo(roomId, roomName));
                    back();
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
                // INVISIBLE rather than GONE keeps the clear icon's space, so the text field does
                // not shift as it appears.
                mIvDel.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });
        mIvDel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Clearing the text fires afterTextChanged, which hides this icon again.
                mTvName.setText(null);
            }
        });
    }

    class MyAdapter extends EBaseRecyclerAdapter<String> {

        public int getSelectedId() {
            // Returns the first entry of the selection list, which in single-select mode is the
            // one chosen row.
            return getSelectionIndex().get(0);
        }

        public MyAdapter(List<String> list) {
            super(list, R.layout.item_text_center);
            setAutoSelect(true);
            setSingleSelectMode(true);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.setText(R.id.tv_name, getItem(position));
            // The selected row is drawn with white text on a yellow rounded background, and the
            // others with gray text on white.
            holder.setTextColorRes(R.id.tv_name, isSelected(position) ? R.color.white : R.color.text_music_gray);
            holder.setBackgroundRes(R.id.tv_name, isSelected(position) ? R.drawable.shape_bg_yellow_round : R.drawable.shape_bg_white_round);
        }
    }
}
