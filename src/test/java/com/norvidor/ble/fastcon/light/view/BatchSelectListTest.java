/*
 * Drives the batch-control device picker through its list adapter. setUp stores four lights, three
 * in room 1 and one in room 2, starts the screen with no intent, and keeps its list and adapter
 * for the tests. The first test checks ticking and select all against the adapter's selection and
 * each row's end icon. The second picks room 2 in the room popup and checks that the list reloads.
 */
package com.norvidor.ble.fastcon.light.view;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.ui.dev.DevBatchCtrlSelectActivity;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The batch-control picker as a list screen: its adapter ticks rows (a double tap within the
 * debounce time counts once), selects all / none, and the room popup reloads the list.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchSelectListTest {
    private DevBatchCtrlSelectActivity mActivity;
    private RecyclerView mList;
    private EBaseRecyclerAdapter<?> mAdapter;

    @Before
    public void setUp() {
        newHome();
        addDevice("Lamp A", LIGHT, 0x11, 1);
        addDevice("Lamp B", LIGHT, 0x12, 1);
        addDevice("Lamp C", LIGHT, 0x13, 1);
        addDevice("Hall lamp", LIGHT, 0x21, 2);
        // Started with no intent, the screen lists only room 1's three lamps, as the first test
        // asserts.
        mActivity = start(DevBatchCtrlSelectActivity.class, null);
        mList = mActivity.findViewById(R.id.rv_scene_fixed);
        mAdapter = (EBaseRecyclerAdapter<?>) mList.getAdapter();
    }

    @Test
    public void tapsTickRowsAndADoubleTapCountsOnce() {
        assertEquals(3, mAdapter.getItemCount());
        assertEquals("Lamp A", text(row(mList, 0), R.id.tv_name));

        click(row(mList, 0));
        assertTrue(mAdapter.isSelected(0));
        // The tick shows as the end drawable of tv_state, read back through endIcon.
        assertEquals(R.mipmap.icon_selected, endIcon(row(mList, 0)));

        // a second tap within the debounce time is ignored: the row stays ticked
        idleFor(100);
        row(mList, 0).performClick();
        idle();
        assertTrue(mAdapter.isSelected(0));
        assertEquals(1, mAdapter.getSelection().size());

        // after the debounce time the next tap unticks it
        click(row(mList, 0));
        assertFalse(mAdapter.isSelected(0));
        assertEquals(R.mipmap.icon_select_nor, endIcon(row(mList, 0)));

        click(mActivity.findViewById(R.id.tv_select_all));
        assertEquals(3, mAdapter.getSelection().size());
        assertTrue(mAdapter.getSelection() instanceof ArrayList);
        // A second select-all tap, with every row ticked, clears the selection.
        click(mActivity.findViewById(R.id.tv_select_all));
        assertTrue(mAdapter.getSelection().isEmpty());
    }

    @Test
    public void roomPopupReloadsTheList() {
        click(mActivity.findViewById(R.id.tv_room));
        PopupWindow popup = latestPopup();
        RecyclerView rooms = popupList();
        int hall = -1;
        // hall ends as the last row whose name equals room 2's name.
        for (int i = 0; i < rooms.getAdapter().getItemCount(); i++) {
            if (room(2).getName().equals(text(row(rooms, i), R.id.tv_name))) {
                hall = i;
            }
        }
        row(rooms, hall).performClick();
        idle();

        assertFalse(popup.isShowing());
        assertEquals(room(2).getName(), text(mActivity, R.id.tv_room));
        // After the reload, only the one lamp of room 2 is listed.
        assertEquals(1, mAdapter.getItemCount());
        assertEquals("Hall lamp", text(row(mList, 0), R.id.tv_name));
    }

    private static int endIcon(View row) {
        TextView state = row.findViewById(R.id.tv_state);
        // Index 2 of the relative compound drawables is the end one; its shadow gives the resource
        // id it was made from.
        return shadowOf(state.getCompoundDrawablesRelative()[2]).getCreatedFromResId();
    }
}
