/*
 * Robolectric tests of the family screens: creating a second family, switching between families,
 * deleting one, refusing to delete the last, and checking family names. setUp starts the app and
 * stores one device in the default family, so a family switch can be seen by whether that device
 * is listed. openDb reads the file name of the database behind DBDeviceHelper, which shows which
 * family is open: the default family uses FamilyBean.DEFAULT_NAME + ".db" and the created one
 * "fastConBle_1.db". The list screen is kept as an ActivityController so it can be paused and
 * resumed to show the new family.
 */
package com.norvidor.ble.fastcon.light.ui.me;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.FamilyBean;
import com.norvidor.ble.fastcon.light.db.DBDeviceHelper;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.FloorManageHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomListChange;
import com.norvidor.ble.fastcon.light.ui.family.FamilyDetailActivity;
import com.norvidor.ble.fastcon.light.ui.family.FamilyEditNameActivity;
import com.norvidor.ble.fastcon.light.ui.family.FamilyManageActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Families: a second one created (its own database), switched to and back, and deleted; the last
 * one refused; names checked.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyManageTest {
    /**
     * The running application, used to resolve expected strings and to reach its shadow for
     * started activities.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = startApp();
        // This device belongs to the default family's database only; finding or not finding it
        // later tells which database is open.
        storeDevice("00000000000000000000a0b0c0d00001", "Desk lamp", WHITE_LIGHT, 1, 1);
    }

    /**
     * Asks the EDBHelperManger singleton for the DBDeviceHelper of the current application and
     * returns its database name, e.g. "fastConBle_1.db" once the new family is current.
     */
    private static String openDb() {
        return EDBHelperManger.getInstance().getHelper(RuntimeEnvironment.getApplication(), DBDeviceHelper.class).getDatabaseName();
    }


    @Test
    public void secondFamilyCreatedSwitchedAndDeleted() {
        ActivityController<FamilyManageActivity> manage = launch(FamilyManageActivity.class, null);
        RecyclerView list = manage.get().findViewById(R.id.rv_content);
        // Only the default family exists at the start.
        assertEquals(1, list.getAdapter().getItemCount());

        // tv_right leads to the name screen; tv_reset there creates the family and the screen
        // finishes.
        manage.get().findViewById(R.id.tv_right).performClick();
        FamilyEditNameActivity create = startNext(FamilyEditNameActivity.class);
        ((EditText) create.findViewById(R.id.tv_name)).setText("Office");
        create.findViewById(R.id.tv_reset).performClick();
        idle();
        assertTrue(create.isFinishing());

        // Creating a family also makes it current: two families are stored, the current one is
        // "Office", its own database is open, and that database holds no devices.
        assertEquals(2, StorageHelper.readAllFamilyList().size());
        FamilyBean office = StorageHelper.readCurrentFamilyGlobal();
        assertEquals("Office", office.name);
        assertEquals("fastConBle_1.db", openDb());
        assertTrue("the new family's own database is empty", StorageHelper.devQueryAll().isEmpty());

        // The pause and resume cycle is what the test relies on for the list to show the second
        // family.
        manage.pause().resume();
        assertEquals(2, list.getAdapter().getItemCount());
        // Clicking row 0 switches back to the default family, which reopens its database, where
        // the "Desk lamp" stored in setUp is found again.
        clickRow(list, 0);
        assertEquals(FamilyBean.DEFAULT_NAME + ".db", openDb());
        assertEquals("Desk lamp", StorageHelper.devQueryAll().get(0).name);

        // Office's detail: delete it
        row(list, 1).findViewById(R.id.tv_state).performClick();
        FamilyDetailActivity detail = startNext(FamilyDetailActivity.class);
        detail.findViewById(R.id.tv_delete).performClick();
        // The confirmation text carries the family's name.
        assertEquals(mApp.getString(R.string.alert_delete_family, "Office"), dialogMessage());
        confirm();
        // After the delete one family is left, the current family's id is the default database
        // file name, and the default family's single device is untouched.
        assertEquals(1, StorageHelper.readAllFamilyList().size());
        assertEquals(FamilyBean.DEFAULT_NAME + ".db", StorageHelper.readCurrentFamilyGlobal().id);
        assertEquals(1, StorageHelper.devQueryAll().size());
    }

    @Test
    public void lastFamilyDeleteRefused() {
        // The detail screen is opened on the current family, which is also the only one.
        Intent intent = new Intent(mApp, FamilyDetailActivity.class)
                .putExtra(FamilyDetailActivity.FLAG_DATA, StorageHelper.readCurrentFamilyGlobal());
        FamilyDetailActivity detail = start(FamilyDetailActivity.class, intent);
        detail.findViewById(R.id.tv_delete).performClick();
        // With a single family the delete is refused by an alert; button2 closes it, and neither
        // families nor devices change.
        assertEquals(mApp.getString(R.string.alert_last_family_can_not_delete), dialogMessage());
        clickDialog(android.R.id.button2);
        assertEquals(1, StorageHelper.readAllFamilyList().size());
        assertEquals(1, StorageHelper.devQueryAll().size());
    }

    @Test
    public void firstFloorAddedWhileTheDetailShowsGetsItsSettingsRow() {
        Intent intent = new Intent(mApp, FamilyDetailActivity.class)
                .putExtra(FamilyDetailActivity.FLAG_DATA, StorageHelper.readCurrentFamilyGlobal());
        RecyclerView settings = start(FamilyDetailActivity.class, intent).findViewById(R.id.rv_content);
        // Before any floor exists, row 1 of the settings list is room management.
        assertEquals(mApp.getString(R.string.device_title_room_manage), text(row(settings, 1), R.id.tv_name));
        // The floor is created directly through FloorManageHelper and the event is posted by hand;
        // the open screen is expected to rebuild row 1 as floor management on that event alone,
        // without being restarted.
        FloorManageHelper.createFloor(new RoomInfo(32, "1F"));
        EventBus.getDefault().post(new EventRoomListChange());
        assertEquals(mApp.getString(R.string.floor_manage_title), text(row(settings, 1), R.id.tv_name));
    }

    @Test
    public void emptyAndTakenFamilyNamesRefused() {
        FamilyEditNameActivity create = start(FamilyEditNameActivity.class, null);
        // Saving with no name is refused with a toast and no family is added.
        create.findViewById(R.id.tv_reset).performClick();
        idle();
        assertEquals(mApp.getString(R.string.toast_name_null), ShadowToast.getTextOfLatestToast());
        assertEquals(1, StorageHelper.readAllFamilyList().size());

        ((EditText) create.findViewById(R.id.tv_name)).setText(StorageHelper.readCurrentFamilyGlobal().name.toUpperCase());
        idleFor(600);
        create.findViewById(R.id.tv_reset).performClick();
        // A taken name is refused with the room-name conflict alert, and the family count stays at
        // one.
        assertEquals(mApp.getString(R.string.alert_room_name_conflict), dialogMessage());
        assertEquals(1, StorageHelper.readAllFamilyList().size());
        shadowOf(mApp).clearNextStartedActivities();
    }
}
