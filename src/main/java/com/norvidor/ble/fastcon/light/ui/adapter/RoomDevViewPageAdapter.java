/*
 * Builds a RoomDevFragment for each room; the base adapter supplies the room list, page titles and
 * rebuilding.
 */
package com.norvidor.ble.fastcon.light.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.ui.fragment.RoomDevFragment;

import java.util.List;

/**
 * One device page per room of the device home.
 */
public class RoomDevViewPageAdapter extends RoomViewPageAdapter {

    public RoomDevViewPageAdapter(FragmentManager fm, List<RoomInfo> roomList) {
        super(fm, roomList);
    }

    @Override
    protected Fragment newRoomPage(int roomId) {
        // Receives the room's id, not its position, so each page shows its own room after the list
        // is refilled.
        return RoomDevFragment.newInstance(roomId);
    }
}
