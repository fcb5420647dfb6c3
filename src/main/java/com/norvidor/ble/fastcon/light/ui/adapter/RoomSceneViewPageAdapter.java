/*
 * Counterpart of the device pager for scenes: builds a SceneRoomFragment for each room id that
 * RoomViewPageAdapter passes down.
 */
package com.norvidor.ble.fastcon.light.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.ui.fragment.SceneRoomFragment;

import java.util.List;

/**
 * One scene grid (SceneRoomFragment) per room of the scene home.
 */
public class RoomSceneViewPageAdapter extends RoomViewPageAdapter {

    public RoomSceneViewPageAdapter(FragmentManager fm, List<RoomInfo> roomList) {
        super(fm, roomList);
    }

    @Override
    protected Fragment newRoomPage(int roomId) {
        // Called from the base getItem with the id of the room at that position; pages are built
        // again after notifyDataSetChanged.
        return SceneRoomFragment.newInstance(roomId);
    }
}
