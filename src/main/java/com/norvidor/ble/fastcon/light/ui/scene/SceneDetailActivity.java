/*
 * Edits one room scene passed in by Intent: it shows the scene's name, room, icon and colour,
 * offers three content tabs (light, custom, current device) whose fragments are all built from the
 * same RoomSceneInfo, and lists the panel device parts stored for the scene. initData reads the
 * parcel and loads those parts from StorageHelper, and initView and setListener both read
 * mRoomSceneInfo, so initData has to run first. Sub-activities report back through
 * onActivityResult by request code, and any panel change is reloaded from storage into the shared
 * list. Saving goes through StorageHelper.updateRoomScene and posts EventRoomSceneChange, and for
 * type 0 the light fragment's scene replaces mRoomSceneInfo first. Deletion runs on a background
 * task that repeats a BLE delete command before touching storage, while StorageHelper.isPhoneB()
 * turns off every editing path.
 */
package com.norvidor.ble.fastcon.light.ui.scene;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.VGroupBean;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomSceneChange;
import com.norvidor.ble.fastcon.light.ui.fragment.SceneCurrentFragment;
import com.norvidor.ble.fastcon.light.ui.fragment.SceneCustomFragment;
import com.norvidor.ble.fastcon.light.ui.fragment.SceneLightFragment;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.BLProgressDialog;
import com.norvidor.ble.fastcon.light.view.EBottomAlert;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SceneDetailActivity extends ETitleActivity {

    /**
     * Intent extra key under which the caller passes the RoomSceneInfo that initData reads.
     */
    public static String TAG_SCENE_INFO = "TAG_SCENE_INFO";

    /**
     * Request code shared by SceneSelectDevActivity and SceneTogglePanelActivity; any result with
     * this code and non-null data reloads the panel list from storage.
     */
    public static final int SELECT_PANEL = 113;
    /**
     * Request code for SceneEditNameActivity, whose result carries the new name under "FLAG_DATA".
     */
    private static final int CODE_CHANGE_NAME = 111;
    /**
     * FragmentManager tags; switchFragment looks fragments up by these so each tab's fragment is
     * added only once.
     */
    private static final String TAB_LIGHT = "TAB_LIGHT";
    private static final String TAB_CUSTOM = "TAB_CUSTOM";
    private static final String TAB_CURRENT = "TAB_CURRENT";

    private TextView mTvLight;
    private TextView mTvCustom;
    private TextView mTvCurrentDevice;
    private TextView mTvTitleExe;
    private LinearLayout mRlName;
    private TextView mTvName;
    private TextView mTvIcon;
    private LinearLayout mRlRoom;
    private TextView mTvRoom;
    private LinearLayout mRlIcon;
    private ImageView mIvIcon;
    private TextView mTvTitleToggle;
    private LinearLayout mLlAdd;
    private RecyclerView mRvPanel;
    private LinearLayout mLlBottom;
    private TextView mTvDelete;
    private TextView mTvDone;
    private ImageView mIvAdd;

    /**
     * Scene being edited. Name and image are changed on this object in memory, and for type 0 it
     * is replaced by the light fragment's copy before being saved or sent on.
     */
    private RoomSceneInfo mRoomSceneInfo;
    private FrameLayout mFlSceneContent;

    private SceneLightFragment mSceneLightFragment;
    private SceneCustomFragment mSceneCustomFragment;
    private SceneCurrentFragment mSceneCurrentFragment;
    /**
     * Fragment now shown; it is hidden on the next switch and receives activity results this class
     * doesn't handle.
     */
    private Fragment mCurFragment;

    /**
     * Shared by PanelAdapter and the divider decoration, so it is cleared and refilled in place,
     * never replaced.
     */
    private List<DeviceSceneInfo> mDevSceneList = new ArrayList<>();
    private PanelAdapter mPanelAdapter;
    private RelativeLayout mRlPanel;
    /**
     * Index order matters: positions in the icon grid map straight to entries, and the last entry
     * is preselected when the scene has no image.
     */
    private List<String> mIconList;

    /**
     * Set by clicks that open a name, icon or panel editor, even if nothing ends up changed; tab
     * switches don't set it. back() uses it to decide whether to prompt.
     */
    private boolean mIsChangeAny = false;

    /**
     * Command as it was at entry; back() compares the light fragment's current command against it.
     */
    private String mOriginSceneCmd;

    /**
     * A new scene: type 0 with no command at entry. It keeps counting as new after a Custom or
     * Current part gives it type 1 or 2.
     */
    private boolean mIsNew;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(R.string.scene_detail);
        BLEControlHelper.getInstance().checkLocationPerm();
    }

    @Override
    protected void initData() {
        // The scene comes only from the Intent; nothing here reads saved instance state.
        mRoomSceneInfo = getIntent().getParcelableExtra(TAG_SCENE_INFO);
        if (mRoomSceneInfo == null) {
            EToastUtils.show("Scene is null.");
            finish();
        }
        mOriginSceneCmd = mRoomSceneInfo.command;
        mIsNew = mRoomSceneInfo.type == 0 && TextUtils.isEmpty(mOriginSceneCmd);
        mIconList = new ArrayList<>();
        mIconList.add("icon_scene_all_on");
        mIconList.add("icon_scene_all_off");
        mIconList.add("icon_scene_light");
        mIconList.add("icon_scene_read");
        mIconList.add("icon_scene_sleep");

        mIconList.add("icon_scene_movie");
        mIconList.add("icon_scene_party");
        mIconList.add("icon_scene_back_home");
        mIconList.add("icon_scene_leave_home");
        mIconList.add("icon_scene_get_up");

        mIconList.add("icon_scene_relax");
        mIconList.add("icon_scene_book");
        mIconList.add("icon_scene_alarm");
        mIconList.add("icon_scene_rain");
        mIconList.add("icon_scene_custom");
        // Fills mDevSceneList with the device parts stored under this scene's id.
        StorageHelper.queryDevScene(mRoomSceneInfo.sceneId, mDevSceneList, true);
    }

    @Override
    protected void initView() {
        mRlName = findViewById(R.id.rl_name);
        mTvName = findViewById(R.id.tv_name);
        mTvIcon = findViewById(R.id.tv_icon);
        mRlRoom = findViewById(R.id.rl_room);
        mTvRoom = findViewById(R.id.tv_room);
        mRlIcon = findViewById(R.id.rl_icon);
        mIvIcon = findViewById(R.id.iv_icon);
        mTvTitleExe = findViewById(R.id.tv_title_exe);
        mTvLight = findViewById(R.id.tv_light);
        mTvCustom = findViewById(R.id.tv_custom);
        mTvCurrentDevice = findViewById(R.id.tv_current_device);
        mFlSceneContent = findViewById(R.id.fl_scene_content);
        mTvTitleToggle = findViewById(R.id.tv_title_toggle);
        mLlAdd = findViewById(R.id.ll_add);
        mLlBottom = findViewById(R.id.ll_bottom);
        mTvDelete = findViewById(R.id.tv_delete);
        mTvDone = findViewById(R.id.tv_done);
        mIvAdd = findViewById(R.id.iv_add);
        mRvPanel = findViewById(R.id.rv_panel);
        mRlPanel = findViewById(R.id.rl_panel);

        // Type 3 scenes get a reset in place of delete, locked name and icon in setListener, and a
        // delete task that removes only their device parts.
        if (mRoomSceneInfo.type == 3) {
            mTvDelete.setText(R.string.scene_reset);
        }
        mTvName.setText(mRoomSceneInfo.name);

        // The room label stays at its layout default when no room matches roomId.
        RoomInfo room = BLEControlHelper.getInstance().getRoomById(mRoomSceneInfo.roomId);
        if (room != null) {
            mTvRoom.setText(room.getName());
        }

        if (!TextUtils.isEmpty(mRoomSceneInfo.image)) {
            mIvIcon.setImageResource(EAppUtils.getMipmapResId(mRoomSceneInfo.image));
        }

        // Zero keeps the layout's background; otherwise the drawable name is built from the value,
        // e.g. backColor 4 gives "shape_circle_scene_4".
        if (mRoomSceneInfo.backColor != 0) {
            mIvIcon.setBackgroundResource(EAppUtils.getDrawableResId("shape_circle_scene_" + mRoomSceneInfo.backColor));
        }

        mPanelAdapter = new PanelAdapter();
        mRvPanel.setLayoutManager(new LinearLayoutManager(mActivity));
        // The decoration gets the same list object as the adapter, which is why the list is only
        // ever changed in place.
        mRvPanel.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mDevSceneList, true, true, 0, EConvertUtils.dip2px(EAppUtils.getApp(), 5), 0, 0, 0));
        mRvPanel.setAdapter(mPanelAdapter);

        // refreshView runs before changeTag, so for type 0 the panel area is hidden whatever
        // refreshView shows.
        refreshView();
        changeTag(mRoomSceneInfo.type);

        // A type 0 scene has no panel toggles here; Done becomes "next step" and leads on to
        // device selection.
        if (mRoomSceneInfo.type == 0) {
            mTvTitleToggle.setVisibility(View.GONE);
            mLlAdd.setVisibility(View.GONE);
            mTvDone.setText(R.string.common_next_step);
        }

        // Panel rows open the toggle editor only when not in isPhoneB mode.
        if (!StorageHelper.isPhoneB()) {
            mPanelAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
                @Override
                public void onClick(int position, int id) {
                    // Opening the editor counts as a change even if the user returns without
                    // editing.
                    mIsChangeAny = true;
                    DeviceSceneInfo deviceSceneInfo = mPanelAdapter.getItem(position);
                    DeviceInfo deviceInfo = BLEControlHelper.getInstance().getDevById(deviceSceneInfo.did);
                    EActivityStartHelper.build(mActivity, SceneTogglePanelActivity.class)
                            .withParcelable("FLAG_DATA", deviceInfo)
                            .withParcelable("FLAG_SCENE", mRoomSceneInfo)
                            .withParcelable("FLAG_PANEL_BTN", deviceSceneInfo)
                            .navigation(SELECT_PANEL);
                }
            });
        }


    }

    /**
     * Maps a scene type to a tab: 2 to current device, 1 and 3 to custom, 0 to light. Any other
     * value leaves the tabs and fragment as they are but still shows the panel area. It doesn't
     * write mRoomSceneInfo.type, so Done and back() act on whatever type the scene object holds.
     */
    private void changeTag(int type) {
        // Reset on every call so that leaving the light tab brings the panel area back.
        mRlPanel.setVisibility(View.VISIBLE);
        switch (type) {
            case 2:
                mTvLight.setSelected(false);
                mTvCustom.setSelected(false);
                mTvCurrentDevice.setSelected(true);
                switchFragment(TAB_CURRENT);
                // Only the current-device and light tabs set the title, so choosing custom keeps
                // the text of the last tab shown.
                mTvTitleExe.setText(String.format("%s(%s)", getString(R.string.scene_implemented_device), getString(R.string.scene_type_current_device)));
                break;
            case 1:
            case 3:
                mTvLight.setSelected(false);
                mTvCustom.setSelected(true);
                mTvCurrentDevice.setSelected(false);
                switchFragment(TAB_CUSTOM);
                break;
            case 0:
                mTvLight.setSelected(true);
                mTvCustom.setSelected(false);
                mTvCurrentDevice.setSelected(false);
                switchFragment(TAB_LIGHT);
                mRlPanel.setVisibility(View.GONE);
                mTvTitleExe.setText(String.format("%s(%s)", getString(R.string.scene_implemented_device), getString(R.string.scene_type_light)));
                break;
            default:
                break;
        }
    }

    @Override
    protected void setListener() {
        // For type 3 the name and icon rows get no listeners and lose their trailing drawables, so
        // they read as fixed.
        if (mRoomSceneInfo.type != 3) {
            // In isPhoneB mode the icon is fixed but the name can still be edited.
            if (StorageHelper.isPhoneB()) {
                mTvIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                mRlIcon.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View view) {
                        mIsChangeAny = true;
                        showIconDialog();
                    }
                });
            }
            mRlName.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
                    mIsChangeAny = true;
                    EActivityStartHelper.build(mActivity, SceneEditNameActivity.class)
                            .withParcelable("FLAG_DATA", mRoomSceneInfo)
                            .navigation(CODE_CHANGE_NAME);
                }
            });
        } else {
            mTvName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            mTvIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }


        mTvLight.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                changeTag(0);
            }
        });

        mTvCustom.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                changeTag(1);
            }
        });

        mTvCurrentDevice.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                changeTag(2);
            }
        });

        // Adding and deleting panel parts need normal mode; in isPhoneB mode the whole bottom bar
        // is hidden.
        if (!StorageHelper.isPhoneB()) {
            mLlAdd.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
                    gotoSelectPanelActivity();
                }
            });

            mIvAdd.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
                    gotoSelectPanelActivity();
                }
            });

            mTvDelete.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
                    // The prompt says reset for type 3 scenes and delete for the rest.
                    EAlertUtils.showSimpleCancelDialog(getString(mRoomSceneInfo.type == 3 ? R.string.scene_reset_tip : R.string.device_tip_scene), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DeleteRoomSceneTask deleteRoomSceneTask = new DeleteRoomSceneTask();
                            // Runs on the app's shared executor instead of the default serial one.
                            deleteRoomSceneTask.executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);
                        }
                    });
                }
            });
        } else {
            mLlBottom.setVisibility(View.GONE);
        }

        mTvDone.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Type 0 hands the light fragment's scene to device selection without storing it
                // here. Other types are stored at once and the screen closes only when
                // updateRoomScene returns true.
                if (mRoomSceneInfo.type == 0) {
                    mRoomSceneInfo = mSceneLightFragment.getSceneInfo();
                    EActivityStartHelper.build(mActivity, SceneSelectDevActivity.class)
                            .withBoolean("FLAG_IS_PANEL", true)
                            .withParcelable("FLAG_DATA", mRoomSceneInfo)
                            .navigation(SELECT_PANEL);
                } else {
                    if (StorageHelper.updateRoomScene(mRoomSceneInfo)) {
                        EventBus.getDefault().post(new EventRoomSceneChange(mRoomSceneInfo));
                        EToastUtils.showSuccess();
                        finish();
                    }
                }
            }
        });

    }

    /**
     * Same request as Done's type 0 path, carrying the current in-memory scene.
     */
    private void gotoSelectPanelActivity() {
        EActivityStartHelper.build(mActivity, SceneSelectDevActivity.class)
                .withBoolean("FLAG_IS_PANEL", true)
                .withParcelable("FLAG_DATA", mRoomSceneInfo)
                .navigation(SELECT_PANEL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The new name is kept only in memory until Done or a save from back() stores it.
        if (requestCode == CODE_CHANGE_NAME && data != null) {
            String newName = data.getStringExtra("FLAG_DATA");
            mRoomSceneInfo.name = newName;
            mTvName.setText(newName);
        } else if (requestCode == SELECT_PANEL && data != null) {
            mDevSceneList.clear();
            StorageHelper.queryDevScene(mRoomSceneInfo.sceneId, mDevSceneList, true);
            refreshView();
        } else {
            // Every other result, including these two codes with null data, goes to the fragment
            // on show, which changeTag in initView has already set.
            mCurFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An empty list shows the large add row; a filled list shows the small add icon above the
     * rows.
     */
    private void refreshView() {
        if (mDevSceneList.isEmpty()) {
            mLlAdd.setVisibility(View.VISIBLE);
            mIvAdd.setVisibility(View.GONE);
            mRvPanel.setVisibility(View.GONE);
        } else {
            mLlAdd.setVisibility(View.GONE);
            mIvAdd.setVisibility(View.VISIBLE);
            mRvPanel.setVisibility(View.VISIBLE);
        }
        mPanelAdapter.notifyDataSetChanged();
    }

    /**
     * A fragment that FragmentManager already holds under the tag, such as one restored after
     * recreation, is reused instead of added again. A new one is added and shown by that add
     * alone, since needShowFragment stays null. The previous fragment is hidden in the same
     * transaction, and choosing the tab already shown hides and shows the same fragment.
     */
    private void switchFragment(String tag) {
        Fragment needShowFragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (tag.equals(TAB_LIGHT)) {
            needShowFragment = mSceneLightFragment = (SceneLightFragment) fragmentManager.findFragmentByTag(TAB_LIGHT);
            if (mSceneLightFragment == null) {
                mSceneLightFragment = SceneLightFragment.newInstance(mRoomSceneInfo);
                transaction.add(R.id.fl_scene_content, mSceneLightFragment, TAB_LIGHT);
            }
        } else if (tag.equals(TAB_CUSTOM)) {
            needShowFragment = mSceneCustomFragment = (SceneCustomFragment) fragmentManager.findFragmentByTag(TAB_CUSTOM);
            if (mSceneCustomFragment == null) {
                mSceneCustomFragment = SceneCustomFragment.newInstance(mRoomSceneInfo);
                transaction.add(R.id.fl_scene_content, mSceneCustomFragment, TAB_CUSTOM);
            }
        } else if (tag.equals(TAB_CURRENT)) {
            needShowFragment = mSceneCurrentFragment = (SceneCurrentFragment) fragmentManager.findFragmentByTag(TAB_CURRENT);
            if (mSceneCurrentFragment == null) {
                mSceneCurrentFragment = SceneCurrentFragment.newInstance(mRoomSceneInfo);
                transaction.add(R.id.fl_scene_content, mSceneCurrentFragment, TAB_CURRENT);
            }
        }

        if (mCurFragment != null) {
            transaction.hide(mCurFragment);
        }

        if (needShowFragment != null) {
            transaction.show(needShowFragment);
        }

        // commit is asynchronous, but mCurFragment is updated at once so the next switch hides the
        // right fragment.
        transaction.commit();

        if (tag.equals(TAB_LIGHT)) {
            mCurFragment = mSceneLightFragment;
        } else if (tag.equals(TAB_CUSTOM)) {
            mCurFragment = mSceneCustomFragment;
        } else if (tag.equals(TAB_CURRENT)) {
            mCurFragment = mSceneCurrentFragment;
        }
    }

    /**
     * Shows a five-column bottom sheet of the icons in mIconList. A tap stores the chosen name on
     * the scene, updates the header icon and closes the sheet.
     */
    private void showIconDialog() {
        View view = getLayoutInflater().inflate(R.layout.view_icon_dialog, null);
        RecyclerView rvGroove = view.findViewById(R.id.rv_groove);
        MyAdapter adapter = new MyAdapter();
        adapter.setSingleSelectMode(true);
        adapter.setAutoSelect(true);
        rvGroove.setLayoutManager(new GridLayoutManager(mActivity, 5));
        rvGroove.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mIconList, false, 0, EConvertUtils.dip2px(mActivity, 15), 0, 1, 1));
        rvGroove.setAdapter(adapter);
        final Dialog alert = EBottomAlert.createAlert(mActivity, view);

        // When the scene's image matches no entry, no cell starts selected.
        if (!TextUtils.isEmpty(mRoomSceneInfo.image)) {
            for (int i = 0; i < mIconList.size(); i++) {
                if (mIconList.get(i).equals(mRoomSceneInfo.image)) {
                    adapter.selectPosition(i);
                    break;
                }
            }
        } else {
            // With no image, the last entry (the custom icon) starts selected.
            adapter.selectPosition(mIconList.size() - 1);
        }

        adapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {

            @Override
            public void onClick(int position, int viewType) {
                // Redraws every cell so the yellow and gray backgrounds match the selection.
                adapter.notifyDataSetChanged();
                // Kept only in memory until the scene is saved.
                mRoomSceneInfo.image = mIconList.get(position);
                mIvIcon.setImageResource(EAppUtils.getMipmapResId(mRoomSceneInfo.image));
                alert.dismiss();
            }
        });

        EBottomAlert.showFullBottom(alert);
    }

    /**
     * Leaves quietly, saves without asking, or asks the user to save or cancel, depending on mode,
     * type, the change flag and whether the scene is new.
     */
    @Override
    protected void back() {
        if (!StorageHelper.isPhoneB()) {
            if (mRoomSceneInfo.type == 0) {
                // For type 0 the light fragment holds the edited command, so that command is what
                // gets compared.
                final String newSceneCmd = mSceneLightFragment.getSceneInfo().command;
                boolean isEquals = newSceneCmd.equals(mOriginSceneCmd);
                // A new scene with no command counts as unchanged while it still holds "00"
                if (TextUtils.isEmpty(mOriginSceneCmd) && newSceneCmd.equals("00")) {
                    isEquals = true;
                }
                // An unchanged new scene with an empty original command is still saved, so it gets
                // stored with the fragment's command; an unchanged existing scene just closes.
                if (!mIsChangeAny && isEquals) {
                    if (TextUtils.isEmpty(mOriginSceneCmd)) {
                        finishAfterSave();
                    } else {
                        super.back();
                    }
                    return;
                }
            } else if (!mIsChangeAny) {
                // A new scene is saved here too, as an unchanged new light scene is above
                if (mIsNew) {
                    finishAfterSave();
                } else {
                    super.back();
                }
                return;
            }
            // Save writes the in-memory edits; Cancel finishes and drops them, including any name
            // or icon already changed in mRoomSceneInfo, and a new scene's stored device parts.
            EAlertUtils.showSimpleDialog(getString(R.string.alert_exit_scene_detail), R.string.common_save, R.string.common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishAfterSave();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mIsNew) {
                        StorageHelper.deleteDevSceneWithoutToggle(mRoomSceneInfo.sceneId);
                    }
                    finish();
                }
            });
        } else {
            // In isPhoneB mode nothing can be edited, so the screen closes without saving.
            finish();
        }
    }

    /**
     * For type 0 the light fragment's scene is taken first. On success it posts the change event,
     * shows success and closes; on failure it shows a failure toast and stays open.
     */
    private void finishAfterSave() {
        if (mRoomSceneInfo.type == 0) {
            mRoomSceneInfo = mSceneLightFragment.getSceneInfo();
        }

        if (StorageHelper.updateRoomScene(mRoomSceneInfo)) {
            EventBus.getDefault().post(new EventRoomSceneChange(mRoomSceneInfo));
            EToastUtils.showSuccess();
            finish();
        } else {
            EToastUtils.showFail();
        }
    }

    /**
     * One row per stored device part: the device's icon and name, then a state line.
     */
    class PanelAdapter extends EBaseRecyclerAdapter<DeviceSceneInfo> {
        public PanelAdapter() {
            super(mDevSceneList, R.layout.item_single_text);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            DeviceInfo deviceInfo = BLEControlHelper.getInstance().getDevById(getItem(position).did);
            if (deviceInfo != null) {
                holder.setTextViewDrawable(R.id.tv_name, deviceInfo.parseIcon(), 0, 0, 0);
                holder.setText(R.id.tv_name, deviceInfo.name);
            }
            // The state defaults to the part's own panel description and is replaced by the name
            // of the device's virtual group at index key, e.g. key 2 gives the third group's name.
            String desc = getItem(position).parsePanelDesc();
            // Any exception in this block, such as a key beyond the group list, leaves the default
            // description in place.
            try {
                List<VGroupBean> vgList = deviceInfo.parseVGroup();
                desc = vgList.get(getItem(position).key).name;
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.setText(R.id.tv_state, desc);
        }
    }

    /**
     * Icon grid for showIconDialog; each cell shows the mipmap named by its entry, on a yellow
     * background when selected and gray otherwise.
     */
    class MyAdapter extends EBaseRecyclerAdapter<String> {

        public MyAdapter() {
            super(mIconList, R.layout.item_icon);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.setImageResource(R.id.iv_icon, EAppUtils.getMipmapResId(mBeans.get(position)));
            holder.setBackgroundRes(R.id.iv_icon, isSelected(position) ? R.drawable.shape_bg_round_yellow_15 : R.drawable.shape_bg_round_gray_15);
        }

    }

    /**
     * Shows a progress dialog, sends the delete command in the background, then updates storage.
     */
    class DeleteRoomSceneTask extends AsyncTask<Void, Void, Boolean> {
        private BLProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mActivity);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Send the delete command several times so that devices reliably receive it
            for (int i = 0; i < 10; i++) {
                if (!BLEControlHelper.getInstance().controlDeleteScene2DevOrPanel(0, mRoomSceneInfo.sceneId)) {
                    return false;
                }
                SystemClock.sleep(300);
            }
            // Type 3 keeps the room scene and drops only its device parts, which is the reset;
            // every other type deletes the room scene.
            if (mRoomSceneInfo.type != 3) {
                StorageHelper.deleteRoomScene(mRoomSceneInfo);
            } else {
                StorageHelper.deleteDevSceneWithoutToggle(mRoomSceneInfo.sceneId);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mProgressDialog.dismiss();
            // The change event is posted on failure too, so listeners refresh either way.
            EventBus.getDefault().post(new EventRoomSceneChange(mRoomSceneInfo));
            if (aBoolean) {
                EToastUtils.showSuccess();
                finish();
            } else {
                EToastUtils.showFail();
            }
        }
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_scene_detail;
    }
}
