package com.norvidor.ble.fastcon.light.ui.fragment;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;

/**
 * Current-device tab: the same device list as the custom tab, with the hint that each device
 * keeps the state it has when its part is saved.
 */
public class SceneCurrentFragment extends SceneCustomFragment {

    public static SceneCurrentFragment newInstance(RoomSceneInfo sceneInfo) {
        SceneCurrentFragment fragment = new SceneCurrentFragment();
        fragment.setArguments(args(sceneInfo));
        return fragment;
    }

    @Override
    protected int tipRes() {
        return R.string.tip_scene_current_device_status;
    }

    @Override
    protected int sceneType() {
        return 2;
    }
}
