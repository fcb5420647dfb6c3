package com.norvidor.ble.fastcon.light.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.ui.fragment.RoomDevFragment;

import java.util.List;

/**
 * One device page per room of the device home. The room list is the caller's and is refilled in
 * place; after notifyDataSetChanged every page is made again for its (possibly new) room.
 */
public class RoomDevViewPageAdapter extends FragmentStatePagerAdapter {

    private final List<RoomInfo> mRoomList;

    public RoomDevViewPageAdapter(FragmentManager fm, List<RoomInfo> roomList) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mRoomList = roomList;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return RoomDevFragment.newInstance(mRoomList.get(position).getId());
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
