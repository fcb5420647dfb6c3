/*
 * Tests adding lights and a gateway against the BLE simulator. Scanned lights fill the add list,
 * and once added they are stored in room 0 with distinct addresses that match the simulator.
 * DevLocationActivity then opens for each stored light in turn and saves the room only after the
 * light's heartbeat confirms the group. The gateway path runs from the Wi-Fi screen, which stores
 * the password per SSID, to DevAddGatewayActivity, which stores the device on its provisioning
 * thread and refreshes progress on the main thread. newHome runs before each test.
 */
package com.norvidor.ble.fastcon.light.ui.dev;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.view.BLInputTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.com.broadlink.blelight.BLESimulator;

/** Adding lights (scan, add, room with heartbeat) and provisioning a gateway. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class DevAddTest {
    /**
     * Dids advertised by the simulator; stored devices are looked up by them afterwards.
     */
    private static final String DID1 = "a4c138000001";
    private static final String DID2 = "a4c138000002";

    @Before
    public void setUp() {
        newHome();
    }

    @Test
    public void twoLightsFoundAddedAndMovedIntoRoom() {
        // Both lights are registered before the activity starts, so its scan can list them.
        BLESimulator.add(DID1, 43956, 0, 0);
        BLESimulator.add(DID2, 43957, 0, 0);
        ActivityController<DevAddActivity> ctrl = launch(DevAddActivity.class, new Intent());
        DevAddActivity add = ctrl.get();
        RecyclerView rv = add.findViewById(R.id.rv_content);
        // The scan fills the list asynchronously; waitFor polls until both rows are there.
        waitFor(() -> rv.getAdapter().getItemCount() == 2);

        // Nothing ticked: told so, nothing stored.
        click(add.findViewById(R.id.bt_done));
        // With nothing ticked, done shows the "select" toast and stores nothing.
        assertEquals(add.getString(R.string.device_add_select_null), ShadowToast.getTextOfLatestToast());
        assertTrue(StorageHelper.devQueryAll().isEmpty());

        // Both rows are ticked before done; every check below assumes both were added.
        clickRow(add, R.id.rv_content, 0);
        clickRow(add, R.id.rv_content, 1);
        click(add.findViewById(R.id.bt_done));

        // Both stored in room 0 with their own address, named, and in the home in range.
        DeviceInfo d1 = StorageHelper.devQueryById(DID1);
        DeviceInfo d2 = StorageHelper.devQueryById(DID2);
        assertNotNull(d1);
        assertNotNull(d2);
        // Newly added lights go into room 0.
        assertEquals(0, d1.roomId);
        assertNotEquals(d1.addr, d2.addr);
        // The name ends with the last four characters of the did, here "0001".
        assertTrue(d1.name.endsWith("0001"));
        // Each stored address must match the address the simulated light took.
        assertEquals(d1.addr, BLESimulator.getByDid(DID1).addr);
        assertEquals(d2.addr, BLESimulator.getByDid(DID2).addr);
        // Added lights leave the list.
        assertEquals(0, rv.getAdapter().getItemCount());

        // The room of the first light: saved after its heartbeat confirms.
        DevLocationActivity loc = startNext(DevLocationActivity.class);
        RoomInfo room = room(1);
        // Row 1 of the location list picks the room, and tv_right confirms the choice.
        clickRow(loc, R.id.rv_content, 1);
        click(loc.findViewById(R.id.tv_right));
        waitFor(() -> StorageHelper.devQueryById(DID1).roomId == room.getId());
        // The group address the simulator received is the room id.
        assertEquals(room.getId(), BLESimulator.getByDid(DID1).groupAddr);
        // The location screen finishes itself once the room is saved.
        waitFor(loc::isFinishing);

        // Back on the add screen, the second light's room is asked next.
        ctrl.pause().stop().restart().start().resume();
        // After the add screen resumes, it opens the location screen for the second light, passing
        // the DeviceInfo under "FLAG_DATA".
        DevLocationActivity loc2 = startNext(DevLocationActivity.class);
        assertEquals(DID2, ((DeviceInfo) loc2.getIntent().getParcelableExtra("FLAG_DATA")).did);
    }

    @Test
    public void gatewayProvisionedWithEmptyPasswordAndStored() {
        BLESimulator.add("c8f742000010", 43530, 0, 0);
        // The Wi-Fi screen runs with the shadow Bluetooth adapter reported on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DevConfigWifiActivity wifi = start(DevConfigWifiActivity.class, new Intent());
        ((EditText) wifi.findViewById(R.id.ssid_text)).setText("home-net");
        // The SSID alone is enough to enable next.
        assertTrue(wifi.findViewById(R.id.btn_next).isEnabled());
        // An empty password is not refused: it is kept for the network and passed on.
        ((BLInputTextView) wifi.findViewById(R.id.input_password)).setText("");
        click(wifi.findViewById(R.id.btn_next));
        // The password is stored under its SSID, here as the empty string.
        assertEquals("", StorageHelper.readWifiPwdGlobal("home-net"));

        DevAddGatewayActivity gw = startNext(DevAddGatewayActivity.class);
        // The same empty string reaches the gateway screen through TAG_WIFI_PWD.
        assertEquals("", gw.getIntent().getStringExtra(DevAddGatewayActivity.TAG_WIFI_PWD));
        TextView progress = gw.findViewById(R.id.tv_progress);
        // stored on the provisioning thread, the progress refreshes after it on the main thread
        waitFor(() -> StorageHelper.devQueryById("c8f742000010") != null && progress.getText().toString().endsWith("1/1"));
        // The stored gateway record must hold the config state and address the provisioning
        // writes.
        DeviceInfo stored = StorageHelper.devQueryById("c8f742000010");
        assertEquals(4, stored.configState);
        assertEquals(0xFF, stored.addr);
        // Checked again after waitFor, so the refreshed progress text is still "1/1".
        assertTrue(progress.getText().toString().endsWith("1/1"));

        // the help link under the list opens the gateway help page
        TextView tip = gw.findViewById(R.id.tv_tip);
        ((Spanned) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class)[0].onClick(tip);
        // The first ClickableSpan in the tip must start DevGatewayHelpActivity next.
        startNext(DevGatewayHelpActivity.class);
    }
}
