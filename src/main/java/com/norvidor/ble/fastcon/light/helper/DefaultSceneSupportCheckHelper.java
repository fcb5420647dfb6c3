package com.norvidor.ble.fastcon.light.helper;

import android.app.Activity;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.ui.scene.SceneDetailActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EAppUtils;

import java.util.ArrayList;

/**
 * A preset (default) scene does something only once devices of the room were given their part.
 * After one is run, checks that; if no device has it yet, offers to set it up.
 */
public class DefaultSceneSupportCheckHelper {
    private static final int TYPE_DEFAULT = 3;
    private static volatile DefaultSceneSupportCheckHelper sInstance;

    public static DefaultSceneSupportCheckHelper getInstance() {
        if (sInstance == null) {
            synchronized (DefaultSceneSupportCheckHelper.class) {
                if (sInstance == null) {
                    sInstance = new DefaultSceneSupportCheckHelper();
                }
            }
        }
        return sInstance;
    }

    /** Returns true when the scene needs setting up (and the offer was shown). */
    public boolean check(int roomId, final RoomSceneInfo scene) {
        // All-on/all-off (1, 2) work without set-up; only presets are checked.
        if (scene == null || scene.type != TYPE_DEFAULT || scene.sceneId <= 2 || StorageHelper.isPhoneB()) {
            return false;
        }
        ArrayList<DeviceInfo> devs = new ArrayList<>();
        StorageHelper.devQueryByRoom(roomId, devs);
        if (devs.isEmpty()) {
            return false;
        }
        ArrayList<DeviceSceneInfo> entries = new ArrayList<>();
        StorageHelper.queryDevScene(scene.sceneId, entries, false);
        for (DeviceSceneInfo entry : entries) {
            // key < 0: a device's own part (panel keys only start the scene).
            if (entry.key < 0) {
                return false;
            }
        }
        final Activity top = EAppUtils.getTopActivity();
        if (top == null) {
            return true;
        }
        EAlertUtils.showSimpleCancelDialog(top.getString(R.string.ble_default_scene_not_set, scene.name),
                (dialog, which) -> EActivityStartHelper.build(top, SceneDetailActivity.class)
                        .withParcelable(SceneDetailActivity.TAG_SCENE_INFO, scene)
                        .navigation());
        return true;
    }
}
