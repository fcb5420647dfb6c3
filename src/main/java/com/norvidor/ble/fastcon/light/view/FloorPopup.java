/*
 * Shows one row per floor name, in the order of floors, and drops down either at the anchor's
 * start or centred on it, as chosen when it is built.
 */
package com.norvidor.ble.fastcon.light.view;

import android.app.Activity;
import android.view.View;

import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Floor chooser; reports the tapped position in floors.
 */
public class FloorPopup extends EListPopup {
    /**
     * Set only in the constructor, so a given popup always appears in the same place.
     */
    private final boolean mCenter;

    /** center: drop down centred on the anchor instead of at its start. */
    public FloorPopup(Activity activity, List<RoomInfo> floors, boolean center, EBaseRecyclerAdapter.OnClickListener listener) {
        // Null icons leave every row without a start icon.
        super(activity, names(floors), null, listener);
        mCenter = center;
    }

    private static List<String> names(List<RoomInfo> floors) {
        List<String> names = new ArrayList<>();
        for (RoomInfo floor : floors) {
            names.add(floor.getName());
        }
        return names;
    }

    @Override
    public void show(View anchor) {
        if (mCenter) {
            showCentered(anchor);
        } else {
            super.show(anchor);
        }
    }
}
