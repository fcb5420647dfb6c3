/*
 * Robolectric tests that drive a light's timer list and its detail screen through real views and
 * dialogs, then check the outcome in two places: app storage (StorageHelper) and the BLE layer
 * (BLSBleLight timers, BLESimulator devices). Every test starts from the fresh home that setUp
 * builds. The device is created with addDevice first and then handed to the activity as its
 * FLAG_DATA extra, so the screen opens on a stored device. The rename helper covers the dialog
 * steps shared by the three name checks in deviceRenamedAndDeleted.
 */
package com.norvidor.ble.fastcon.light.ui.dev;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.broadlink.blelight.BLESimulator;
import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.bean.BLETimerInfo;

/** A light's timers, and renaming and deleting a device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class DevManageTest {

    @Before
    public void setUp() {
        newHome();
    }

    @Test
    public void timerAddedAndRemoved() {
        // The third argument, 1, is the same number later passed to BLSBleLight.queryTimer(1), so
        // the timer checks below read this light's timers.
        DeviceInfo dev = addDevice("Ceiling", LIGHT, 1, 0);
        DevTimerListActivity timers = start(DevTimerListActivity.class,
                new Intent().putExtra(DevTimerListActivity.FLAG_DATA, dev));
        RecyclerView rv = timers.findViewById(R.id.rv_content);
        // Waiting for the empty view makes sure the initial timer load has finished, so the later
        // count of 1 comes from the add and not from a late first load.
        waitFor(() -> timers.findViewById(R.id.tv_empty).isShown());

        // tv_right opens the time dialog, which is then picked up as the latest dialog so its
        // TimePicker and buttons can be used directly.
        click(timers.findViewById(R.id.tv_right));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.tp_time);
        picker.setHour(7);
        picker.setMinute(30);
        // The positive button saves 07:30; the test waits for the single row and then expects the
        // library to hold that hour and minute with pwr set, although pwr was never touched in the
        // dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        BLETimerInfo kept = BLSBleLight.queryTimer(1).get(0);
        assertEquals(7, kept.hour);
        assertEquals(30, kept.minute);
        assertTrue(kept.pwr);

        // Deleting from row 0's tv_del needs the confirmation; both the adapter and the library's
        // timer list must end up empty.
        click(row(rv, 0).findViewById(R.id.tv_del));
        confirm();
        waitFor(() -> rv.getAdapter().getItemCount() == 0);
        assertTrue(BLSBleLight.queryTimer(1).isEmpty());
    }

    @Test
    public void deviceRenamedAndDeleted() {
        DeviceInfo dev = addDevice("Ceiling", LIGHT, 1, 0);
        // A second light named "Desk" gives the case-insensitive conflict check something to
        // match.
        addDevice("Desk", LIGHT, 2, 0);
        DevDetailActivity detail = start(DevDetailActivity.class,
                new Intent().putExtra(DevDetailActivity.FLAG_DATA, dev));

        // An empty name and another device's name (any case) are refused.
        rename(detail, "  ");
        // A name made only of spaces counts as empty and is refused with a toast, not a dialog.
        assertEquals(detail.getString(R.string.device_name_empty), ShadowToast.getTextOfLatestToast());
        // "desk" differs from the stored "Desk" only in case and is still refused, this time
        // through a platform AlertDialog; the stored name must stay unchanged.
        rename(detail, "desk");
        assertEquals(detail.getString(R.string.device_name_conflict),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(dev.name, StorageHelper.devQueryById(dev.did).name);

        // A free name is saved in storage and also shown in tv_name without reopening the screen.
        rename(detail, "Reading lamp");
        assertEquals("Reading lamp", StorageHelper.devQueryById(dev.did).name);
        assertEquals("Reading lamp", text(detail, R.id.tv_name));

        // Delete: out of storage and out of the home in range, back to the main screen.
        click(detail.findViewById(R.id.tv_delete));
        confirm();
        // Deleting removes the device from storage and resets its simulated device's addr to 0;
        // the screen then starts MainActivity and finishes itself.
        assertNull(StorageHelper.devQueryById(dev.did));
        assertEquals(0, BLESimulator.getByDid(dev.did).addr);
        assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    /**
     * Opens the name dialog from rl_name, types the name and presses the positive button; the
     * idleFor(0) call sits between that click and the caller's checks on toast, dialog or storage.
     */
    private static void rename(DevDetailActivity detail, String name) {
        click(detail.findViewById(R.id.rl_name));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }
}
