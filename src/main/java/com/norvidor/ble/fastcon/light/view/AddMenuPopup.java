/*
 * A drop-down menu built on EListPopup from two parallel arrays, so the name and icon at the same
 * index form one row and a click reports that index to the listener.
 */
package com.norvidor.ble.fastcon.light.view;

import android.app.Activity;
import android.view.View;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The "+" menu. Rows: 0 add device, 1 smart scene, 2 scan, 3 add group.
 */
public class AddMenuPopup extends EListPopup {
    /**
     * NAMES and ICONS must keep the same length and order; a new row goes into both at the same
     * index.
     */
    private static final int[] NAMES = {R.string.view_menu_add_device, R.string.view_menu_smart_scene,
            R.string.view_menu_scan, R.string.view_menu_add_group};
    private static final int[] ICONS = {R.mipmap.icon_add_menu_dev, R.mipmap.icon_add_menu_scene,
            R.mipmap.icon_add_menu_scan, R.mipmap.icon_add_menu_group};

    public AddMenuPopup(Activity activity, EBaseRecyclerAdapter.OnClickListener listener) {
        super(activity, names(activity), ICONS, listener);
    }

    /**
     * Strings are resolved through the activity so the rows follow its current locale.
     */
    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (int res : NAMES) {
            names.add(activity.getString(res));
        }
        return names;
    }

    /** Drops down below the anchor, its end edge aligned with the anchor's end. */
    @Override
    public void show(View anchor) {
        // An x offset of anchor width minus popup width shifts the popup left until the right
        // edges meet: a 48px anchor and a 200px popup give -152.
        showAsDropDown(anchor, anchor.getWidth() - getWidth(), 0);
    }
}
