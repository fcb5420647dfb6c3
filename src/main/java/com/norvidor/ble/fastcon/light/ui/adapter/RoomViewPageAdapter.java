package com.norvidor.ble.fastcon.light.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.norvidor.ble.fastcon.light.db.data.RoomInfo;

import java.util.List;

/**
 * One page per room, titled with the room name. The room list is the caller's and is refilled in
 * place; after notifyDataSetChanged every page is made again for its (possibly new) room.
 */
public abstract class RoomViewPageAdapter extends FragmentStatePagerAdapter {

    private final List<RoomInfo> mRoomList;

    public RoomViewPageAdapter(FragmentManager fm, List<RoomInfo> roomList) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mRoomList = roomList;
    }

    /** The page shown for the room with this id. */
    protected abstract Fragment newRoomPage(int roomId);

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return newRoomPage(mRoomList.get(position).getId());
    }

    @Override
    public int getCount() {
        return mRoomList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mRoomList.get(position).getName();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
