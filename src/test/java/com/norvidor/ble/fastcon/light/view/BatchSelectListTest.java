package com.norvidor.ble.fastcon.light.view;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.ui.dev.DevBatchCtrlSelectActivity;
import com.norvidor.ble.fastcon.light.ui.dev.DevCtrlActivity;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The batch-control picker as a list screen: its adapter ticks rows (a double tap within the
 * debounce time counts once), selects all / none, the room popup reloads the list, and a partial
 * choice goes through the progress dialog, whose callback opens light control.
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
        click(mActivity.findViewById(R.id.tv_select_all));
        assertTrue(mAdapter.getSelection().isEmpty());
    }

    @Test
    public void roomPopupReloadsTheList() {
        click(mActivity.findViewById(R.id.tv_room));
        PopupWindow popup = latestPopup();
        RecyclerView rooms = popupList();
        int hall = -1;
        for (int i = 0; i < rooms.getAdapter().getItemCount(); i++) {
            if (room(2).getName().equals(text(row(rooms, i), R.id.tv_name))) {
                hall = i;
            }
        }
        row(rooms, hall).performClick();
        idle();

        assertFalse(popup.isShowing());
        assertEquals(room(2).getName(), text(mActivity, R.id.tv_room));
        assertEquals(1, mAdapter.getItemCount());
        assertEquals("Hall lamp", text(row(mList, 0), R.id.tv_name));
    }

    @Test
    public void partialChoiceWaitsForTheProgressDialogThenOpensControl() {
        click(row(mList, 0));
        click(row(mList, 2));
        click(mActivity.findViewById(R.id.tv_batch_ctrl));

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof BLProgressDialog);
        assertTrue(progress.isShowing());
        assertEquals(mActivity.getString(R.string.common_loading), text(progress.findViewById(R.id.tv_msg)));
        // nothing opens before the dialog hands control back
        assertNull(shadowOf(mActivity).peekNextStartedActivity());
        assertFalse(mActivity.isFinishing());

        idleFor(BLProgressDialog.TOAST_TIME);
        assertFalse(progress.isShowing());
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(DevCtrlActivity.class.getName(), next.getComponent().getClassName());
        ArrayList<DeviceInfo> chosen = next.getParcelableArrayListExtra("FLAG_BATCH_DEV_LIST");
        assertEquals(2, chosen.size());
        assertEquals("Lamp A", chosen.get(0).name);
        assertEquals("Lamp C", chosen.get(1).name);
        assertTrue(next.getBooleanExtra("FLAG_IS_GROUP_CONTROL", false));
        assertTrue(mActivity.isFinishing());
    }

    private static int endIcon(View row) {
        TextView state = row.findViewById(R.id.tv_state);
        return shadowOf(state.getCompoundDrawablesRelative()[2]).getCreatedFromResId();
    }
}
