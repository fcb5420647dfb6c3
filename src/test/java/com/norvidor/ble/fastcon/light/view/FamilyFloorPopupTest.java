/*
 * Drives two list popups against storage: the family popup on the Me tab and the floor popup on
 * the device location screen. The family test adds a second family and hosts MeFragment in a bare
 * FragmentActivity. It checks that picking a family row switches the current family without
 * starting a screen, and that the last row starts family management. The floor test creates two
 * floors, switches to the second, and moves a lamp to one of its rooms with no simulated device
 * answering. It checks that the progress dialog falls through to its question, and that accepting
 * there keeps the move.
 */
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
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.family.FamilyManageActivity;
import com.norvidor.ble.fastcon.light.ui.fragment.MeFragment;
import com.norvidor.ble.fastcon.light.ui.dev.DevLocationActivity;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.com.broadlink.blelight.BLESimulator;

/**
 * Popups choosing a family (Me tab; its last row leads to family management) and a floor (device
 * location, whose unanswered move ends in the light progress dialog's question).
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyFloorPopupTest {

    @Before
    public void setUp() {
        newHome();
    }

    @Test
    public void familyPopupSwitchesFamilyAndItsLastRowOpensFamilyManagement() {
        FamilyBean home = StorageHelper.readCurrentFamilyGlobal();
        // The new family takes the next index after the current one, so the popup lists it second.
        StorageHelper.createOrUpdateInFamilyList(new FamilyBean(home.index + 1, "Cabin", null, true));
        FragmentActivity host = start(FragmentActivity.class, null);
        MeFragment me = MeFragment.newInstance("", "");
        // commitNow attaches the fragment at once, so its view exists for the lookup below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, me, "TAB_ME").commitNow();
        idle();
        View name = me.getView().findViewById(R.id.tv_name);

        click(name);
        RecyclerView rows = popupList();
        // Three rows: both families, then the management row last.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals(home.name, text(row(rows, 0), R.id.tv_name));
        assertEquals("Cabin", text(row(rows, 1), R.id.tv_name));
        assertEquals(host.getString(R.string.view_family_manage), text(row(rows, 2), R.id.tv_name));
        row(rows, 1).performClick();
        idle();
        assertFalse(latestPopup().isShowing());
        assertEquals("Cabin", StorageHelper.readCurrentFamilyGlobal().name);
        // Picking a family changes storage only; no screen is started.
        assertNull(shadowOf(host).getNextStartedActivity());

        click(name);
        rows = popupList();
        row(rows, 2).performClick();
        idle();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(FamilyManageActivity.class.getName(), next.getComponent().getClassName());
        // The management row starts FamilyManageActivity but leaves Cabin as the current family.
        assertEquals("Cabin", StorageHelper.readCurrentFamilyGlobal().name);
    }

    @Test
    public void floorPopupChoosesTheFloorAndUnansweredMoveEndsInTheLightDialog() {
        // Floors get ids 32 and 64, and the first is made current, so the screen opens on 1F.
        FloorManageHelper.createFloor(new RoomInfo(32, "1F"), false, true);
        FloorManageHelper.createFloor(new RoomInfo(64, "2F"), false, true);
        StorageHelper.saveCurrentFloorRoomId(32);
        DeviceInfo lamp = addDevice("Lamp", LIGHT, 0x11, 1);
        BLESimulator.clear(); // stored, but out of range: no reply will come
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevLocationActivity.class).putExtra("FLAG_DATA", lamp);
        DevLocationActivity location = start(DevLocationActivity.class, intent);
        TextView floor = location.findViewById(R.id.tv_floor);
        assertEquals("1F", floor.getText().toString());

        click(floor);
        RecyclerView rows = popupList();
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("1F", text(row(rows, 0), R.id.tv_name));
        assertEquals("2F", text(row(rows, 1), R.id.tv_name));
        row(rows, 1).performClick();
        idle();
        assertFalse(latestPopup().isShowing());
        assertEquals(64, StorageHelper.readCurrentFloorRoomId());
        assertEquals("2F", floor.getText().toString());
        RecyclerView rooms = location.findViewById(R.id.rv_content);
        // The room list is laid out before its adapter rows are read by index.
        layout(rooms);
        // row 0 is the whole home; then the rooms of the second floor (ids 33..63)
        EBaseRecyclerAdapter<?> adapter = (EBaseRecyclerAdapter<?>) rooms.getAdapter();
        assertEquals(0, ((RoomInfo) adapter.getItem(0)).getId());
        RoomInfo target = (RoomInfo) adapter.getItem(1);
        // Row 1 is a room of the second floor, with an id strictly between the two floor ids 32
        // and 64.
        assertTrue(target.getId() > 32 && target.getId() < 64);

        click(row(rooms, 1));
        // tv_right starts the move and opens the ELightProgressDialog; with no reply, timers run
        // until the fail block shows.
        click(location.findViewById(R.id.tv_right));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ELightProgressDialog);
        assertTrue(dialog.isShowing());
        waitWithTimers(() -> dialog.findViewById(R.id.ll_fail).getVisibility() == View.VISIBLE);
        // Once the move fails, the progress block is hidden and the fail block shows the
        // view_light_flash_question text.
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_progress).getVisibility());
        assertEquals(location.getString(R.string.view_light_flash_question),
                text(dialog.findViewById(R.id.tv_question)));

        // "yes, save": the move is kept without a reply and the screen closes
        click(dialog.findViewById(R.id.tv_accept));
        assertFalse(dialog.isShowing());
        // The lamp, the only stored device, now has the target room's id.
        assertEquals(target.getId(), StorageHelper.devQueryAll().get(0).roomId);
        assertTrue(location.isFinishing());
    }
}
