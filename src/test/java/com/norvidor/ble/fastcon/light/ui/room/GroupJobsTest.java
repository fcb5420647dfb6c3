/*
 * Robolectric tests of fixed groups, driven through the name, device-selection, detail and control
 * screens. setUp builds a fresh home with two lights at addresses 0x11 and 0x12 in room 1. The
 * main test follows one group through creation, removal of one member, renaming and deletion,
 * checking each step in storage and in every simulated light's fixedGroups; a control page for the
 * group is kept open throughout to show it follows the membership change. The second test creates
 * a group from lights of another room picked in the room popup. onlyGroup asserts exactly one
 * stored group, and withGroup builds the intents that carry it.
 */
package com.norvidor.ble.fastcon.light.ui.room;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.BLESimulator;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.helper.NewFixedGroupHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.dev.DevCtrlActivity;
import com.norvidor.ble.fastcon.light.ui.group.GroupDetailActivity;
import com.norvidor.ble.fastcon.light.ui.group.GroupEditNameActivity;
import com.norvidor.ble.fastcon.light.ui.group.GroupSelectDevActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * A fixed group of two lights of room 1: created, one light removed (its open control page
 * follows), renamed, deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    /**
     * The first light is the one removed from the group; the second must be the only member left
     * afterwards.
     */
    private DeviceInfo mLight1;
    private DeviceInfo mLight2;

    @Before
    public void setUp() {
        newHome();
        // The third argument is the address later passed to BLESimulator.get, and the last is the
        // room, so both lights start in room 1.
        mLight1 = addDevice("Ceiling", LIGHT, 0x11, 1);
        mLight2 = addDevice("Lamp", LIGHT, 0x12, 1);
    }

    @Test
    public void groupOfTwoLightsCreatedOneRemovedRenamedAndDeleted() {
        // create: name, then both lights
        GroupEditNameActivity name = start(GroupEditNameActivity.class, null);
        ((EditText) name.findViewById(R.id.tv_name)).setText("Desk");
        // tv_reset on the name screen moves on to device selection instead of saving anything
        // itself.
        click(name.findViewById(R.id.tv_reset));
        GroupSelectDevActivity create = startNext(GroupSelectDevActivity.class);
        RecyclerView list = create.findViewById(R.id.rv_scene_fixed);
        // Both lights of the room are offered; selecting all and pressing tv_batch_ctrl creates
        // the group, which is stored only after timer-driven work, hence waitWithTimers.
        assertEquals(2, list.getAdapter().getItemCount());
        click(create.findViewById(R.id.tv_select_all));
        click(create.findViewById(R.id.tv_batch_ctrl));
        waitWithTimers("the group stored", () -> !StorageHelper.groupQueryAll().isEmpty());

        FixedGroupInfo group = onlyGroup();
        assertEquals("Desk", group.name);
        assertEquals(2, group.containDidList.size());
        // Each member light in the simulator must list the group's fixedId among its fixedGroups.
        assertTrue(BLESimulator.get(0x11).fixedGroups.contains(group.fixedId));
        assertTrue(BLESimulator.get(0x12).fixedGroups.contains(group.fixedId));

        // the group's control page, with the group's screen over it listing both
        DevCtrlActivity control = start(DevCtrlActivity.class, new Intent(RuntimeEnvironment.getApplication(), DevCtrlActivity.class)
                .putExtra(DevCtrlActivity.FLAG_ROOM_ID, group.fixedId)
                .putExtra(DevCtrlActivity.FLAG_IS_GROUP_CONTROL, true)
                .putParcelableArrayListExtra(DevCtrlActivity.FLAG_BATCH_DEV_LIST, NewFixedGroupHelper.getContainDevList(group)));
        GroupDetailActivity detail = start(GroupDetailActivity.class, withGroup(GroupDetailActivity.class, group));
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.rv_scene_fixed)).getAdapter().getItemCount());

        // remove one light
        click(detail.findViewById(R.id.tv_edit));
        final GroupSelectDevActivity remove = startNext(GroupSelectDevActivity.class);
        RecyclerView members = remove.findViewById(R.id.rv_scene_fixed);
        assertEquals(2, members.getAdapter().getItemCount());
        row(members, 0).performClick();
        click(remove.findViewById(R.id.tv_batch_ctrl));
        waitWithTimers(remove::isFinishing);
        group = onlyGroup();
        assertEquals(1, group.containDidList.size());
        assertEquals(mLight2.did, group.containDidList.get(0));
        // The removed light no longer holds the group in the simulator.
        assertFalse(BLESimulator.get(0x11).fixedGroups.contains(group.fixedId));
        // The open control page's private mDevList is read by reflection and must have dropped to
        // the single remaining member.
        assertEquals(1, ReflectionHelpers.<List<?>>getField(control, "mDevList").size());

        // rename
        GroupEditNameActivity rename = start(GroupEditNameActivity.class, withGroup(GroupEditNameActivity.class, group));
        assertEquals("Desk", ((EditText) rename.findViewById(R.id.tv_name)).getText().toString());
        ((EditText) rename.findViewById(R.id.tv_name)).setText("Reading");
        click(rename.findViewById(R.id.tv_reset));
        assertTrue(rename.isFinishing());
        assertEquals("Reading", onlyGroup().name);

        // delete: all members removed, after confirming
        Intent all = withGroup(GroupSelectDevActivity.class, onlyGroup()).putExtra(GroupSelectDevActivity.FLAG_ACTION, GroupSelectDevActivity.ACTION_DELETE);
        GroupSelectDevActivity delete = start(GroupSelectDevActivity.class, all);
        click(delete.findViewById(R.id.tv_select_all));
        click(delete.findViewById(R.id.tv_batch_ctrl));
        confirm();
        waitWithTimers("the group deleted", () -> StorageHelper.groupQueryAll().isEmpty());
        assertNull(StorageHelper.groupQueryById(group.fixedId));
        assertFalse(BLESimulator.get(0x12).fixedGroups.contains(group.fixedId));
    }

    @Test
    public void groupOfAnotherRoomPickedInThePopupIsStoredInThatRoom() {
        // A third light in room 2, so the room filter has a single light to show.
        addDevice("Hall lamp", LIGHT, 0x13, 2);
        // applyNewGroup supplies the group the selection screen creates in ACTION_CREATE mode.
        GroupSelectDevActivity create = start(GroupSelectDevActivity.class,
                withGroup(GroupSelectDevActivity.class, NewFixedGroupHelper.applyNewGroup("Hall")).putExtra(GroupSelectDevActivity.FLAG_ACTION, GroupSelectDevActivity.ACTION_CREATE));
        // the room popup lists "all" first, then rooms 1..5
        click(create.findViewById(R.id.tv_room));
        // Row 2 of the popup is room 2 because row 0 is "all" and rooms follow from 1; only the
        // hall lamp is then listed.
        clickPopupRow(2);
        assertEquals(1, ((RecyclerView) create.findViewById(R.id.rv_scene_fixed)).getAdapter().getItemCount());
        click(create.findViewById(R.id.tv_select_all));
        click(create.findViewById(R.id.tv_batch_ctrl));
        waitWithTimers("the group stored", () -> !StorageHelper.groupQueryAll().isEmpty());
        // The stored group takes the room picked in the popup, not room 1.
        assertEquals(2, onlyGroup().roomId);
    }

    /**
     * Fails unless exactly one group is stored, then returns it.
     */
    private static FixedGroupInfo onlyGroup() {
        List<FixedGroupInfo> groups = StorageHelper.groupQueryAll();
        assertEquals(1, groups.size());
        return groups.get(0);
    }

    /**
     * The extra key is the literal "FLAG_DATA", used here for the detail, name and selection
     * screens alike.
     */
    private static Intent withGroup(Class<?> cls, FixedGroupInfo group) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("FLAG_DATA", group);
    }
}
