/*
 * Shows one stored device or one fixed group, lets the user edit its name and room, and deletes
 * it. A device from FLAG_DATA takes precedence: each click handler checks mDevInfo first and falls
 * back to mGroup only when it is null. A device's name is edited in a dialog here, while a group's
 * name and both rooms are changed in GroupEditNameActivity and DevLocationActivity. onResume
 * reloads the object from storage by id so those edits show on return. Deleting asks for
 * confirmation, removes the device, or the group's members over BLE and then the stored group, and
 * returns to MainActivity with the screens above it cleared.
 */
package com.norvidor.ble.fastcon.light.ui.dev;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.com.broadlink.blelight.BLSBleLight;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.NewFixedGroupHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.MainActivity;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventGatewayDelete;
import com.norvidor.ble.fastcon.light.ui.group.GroupEditNameActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Settings of one device (FLAG_DATA) or of a fixed group (FLAG_GROUP): name, room and delete.
 * Both are read again from storage on every resume, so changes made in the screens opened from
 * here show on return.
 */
public class DevDetailActivity extends ETitleActivity {
    /**
     * Keys of the Parcelable extras; when both are given, the device is used.
     */
    public static final String FLAG_DATA = "FLAG_DATA";
    public static final String FLAG_GROUP = "FLAG_GROUP";

    private DeviceInfo mDevInfo;
    private FixedGroupInfo mGroup;
    private TextView mTvName;
    private TextView mTvRoom;
    private View mRlName;
    private View mRlRoom;
    private TextView mTvDelete;

    @Override
    protected void initData() {
        // Either may be null; onResume closes the screen when both are.
        mDevInfo = getIntent().getParcelableExtra(FLAG_DATA);
        mGroup = getIntent().getParcelableExtra(FLAG_GROUP);
    }

    @Override
    protected void initView() {
        setTitle(R.string.device_detail);
        mTvName = findViewById(R.id.tv_name);
        mTvRoom = findViewById(R.id.tv_room);
        mRlName = findViewById(R.id.rl_name);
        mRlRoom = findViewById(R.id.rl_room);
        mTvDelete = findViewById(R.id.tv_delete);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDevInfo != null) {
            // Reloaded by did, so edits made in screens opened from here show, and a device
            // deleted elsewhere comes back as null.
            mDevInfo = StorageHelper.devQueryById(mDevInfo.did);
        } else if (mGroup != null) {
            // Reloaded by fixedId in the same way for a group.
            mGroup = StorageHelper.groupQueryById(mGroup.fixedId);
        }
        if (mDevInfo == null && mGroup == null) {
            // Deleted meanwhile (or opened without data).
            finish();
            return;
        }
        mTvName.setText(mDevInfo != null ? mDevInfo.name : mGroup.name);
        // When no room matches the id, the room line is left blank.
        RoomInfo room = StorageHelper.roomQueryById(mActivity, mDevInfo != null ? mDevInfo.roomId : mGroup.roomId);
        mTvRoom.setText(room != null ? room.getName() : "");
    }

    @Override
    protected void setListener() {
        mRlName.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mDevInfo != null) {
                    // Only devices are renamed in a dialog here; a group's name is edited in its
                    // own screen.
                    showRenameDialog();
                } else {
                    EActivityStartHelper.build(mActivity, GroupEditNameActivity.class)
                            .withParcelable(GroupEditNameActivity.FLAG_DATA, mGroup)
                            .navigation();
                }
            }
        });
        mRlRoom.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mDevInfo != null) {
                    // The room is chosen in DevLocationActivity; on return onResume reads it from
                    // storage and shows it.
                    EActivityStartHelper.build(mActivity, DevLocationActivity.class)
                            .withParcelable(DevLocationActivity.FLAG_DATA, mDevInfo)
                            .withString("FLAG_FROM", DevDetailActivity.class.getSimpleName())
                            .navigation();
                } else {
                    EActivityStartHelper.build(mActivity, DevLocationActivity.class)
                            .withParcelable(DevLocationActivity.FLAG_GROUP, mGroup)
                            .withString("FLAG_FROM", DevDetailActivity.class.getSimpleName())
                            .navigation();
                }
            }
        });
        mTvDelete.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The confirmation text depends on whether a device or a group is shown.
                String msg = getString(mDevInfo != null ? R.string.device_delete_confirm : R.string.common_sure_to_delete_group);
                EAlertUtils.showSimpleCancelDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Which delete runs is decided by mDevInfo at the moment OK is pressed.
                        if (mDevInfo != null) {
                            deleteDevice();
                        } else {
                            deleteGroup();
                        }
                    }
                });
            }
        });
    }

    private void showRenameDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_dev_rename, null);
        final EditText etName = view.findViewById(R.id.et_name);
        // Prefilled with the current name.
        etName.setText(mDevInfo.name);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.common_change_name)
                .setView(view)
                .setPositiveButton(R.string.common_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so a name made only of spaces counts as empty and edge spaces
                        // are never stored.
                        rename(etName.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /** Empty and taken names (ignoring case, other devices only) are refused. */
    private void rename(String name) {
        if (TextUtils.isEmpty(name)) {
            EToastUtils.show(getString(R.string.device_name_empty));
            return;
        }
        List<DeviceInfo> list = BLEControlHelper.getInstance().getDevList();
        for (DeviceInfo it : list) {
            // The device's own did is skipped, so changing only the case of its own name is
            // allowed, while "lamp" is refused if another device is named "Lamp".
            if (!it.did.equals(mDevInfo.did) && name.equalsIgnoreCase(it.name)) {
                EAlertUtils.showSimpleDialog(getString(R.string.device_name_conflict), null);
                return;
            }
        }
        mDevInfo.name = name;
        // The label changes only when storage reports success.
        if (StorageHelper.devUpdate(mDevInfo, true)) {
            mTvName.setText(name);
        }
    }

    private void deleteDevice() {
        // Deletes the device through BLEControlHelper, then posts an event for gateways, then
        // leaves this screen.
        BLEControlHelper.getInstance().delDevice(mDevInfo);
        if (BLEControlHelper.isGateway(mDevInfo.type)) {
            // Only gateways post EventGatewayDelete, which carries the deleted device.
            EventBus.getDefault().post(new EventGatewayDelete(mDevInfo));
        }
        toMain();
    }

    /** Takes every member out of the group over BLE, then deletes the stored group. */
    private void deleteGroup() {
        // The BLE removal runs on the executor, off the UI thread; its result is handled back on
        // the UI thread.
        EBaseApplication.FULL_TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<DeviceInfo> members = NewFixedGroupHelper.getContainDevList(mGroup);
                // Collects the short addresses of the current members, which the removal call
                // takes along with the group id.
                int[] addrs = new int[members.size()];
                for (int i = 0; i < addrs.length; i++) {
                    addrs[i] = members.get(i).addr;
                }
                final int ret = BLSBleLight.removeFixGroupWithGroupId(mGroup.fixedId, addrs);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A result of -1 shows an error dialog and keeps the stored group. Any
                        // other result deletes the stored group and leaves only when that delete
                        // succeeds.
                        if (ret == -1) {
                            EAlertUtils.showSimpleDialog(getString(R.string.me_share_qr_code_data_too_big), null);
                        } else if (StorageHelper.groupDelete(mGroup.fixedId)) {
                            toMain();
                        }
                    }
                });
            }
        });
    }

    /** The control and detail screens of what was deleted are closed. */
    private void toMain() {
        // CLEAR_TOP brings the existing MainActivity forward and closes the activities above it,
        // so no screen of the deleted item stays open.
        EActivityStartHelper.build(mActivity, MainActivity.class)
                .addFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .navigation();
        // Ends this screen as well.
        finish();
    }

    @Override
    protected int provideLayout() {
        // Layout for both the device and the group views.
        return R.layout.activity_dev_detail;
    }
}
