/*
 * Checks NewFixedGroupHelper's id allocation in a new home. applyNewGroup returns FIXED_ID_MIN
 * upward, one id per saved group, and null once every id up to FIXED_ID_MAX is stored. An id
 * counts as taken only after groupCreateOrUpdate saves it, so the loop saves each group before
 * asking for the next. isFixGroup rejects 192 and the temp group id. After group 210 is deleted,
 * 210 is the only free id, so it is returned next.
 */
package com.norvidor.ble.fastcon.light.helper;

import static com.norvidor.ble.fastcon.light.AppTestSupport.newHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.blelight.BLSBleLight;

/** Fixed group ids: the first free one of 200..252, above the floors and below the temp group. */
@RunWith(RobolectricTestRunner.class)
public class NewFixedGroupHelperTest {

    @Test
    public void groupsTakeTheFirstFreeIdUntilAllAreTaken() {
        newHome();
        for (int id = NewFixedGroupHelper.FIXED_ID_MIN; id <= NewFixedGroupHelper.FIXED_ID_MAX; id++) {
            FixedGroupInfo group = NewFixedGroupHelper.applyNewGroup("");
            assertEquals(id, group.fixedId);
            assertTrue(StorageHelper.groupCreateOrUpdate(group));
        }
        assertNull(NewFixedGroupHelper.applyNewGroup(""));
        assertFalse(NewFixedGroupHelper.isFixGroup(192));
        assertFalse(NewFixedGroupHelper.isFixGroup(BLSBleLight.TEMP_GROUP_ID));

        // a deleted group's id is free again
        assertTrue(StorageHelper.groupDelete(210));
        assertEquals(210, NewFixedGroupHelper.applyNewGroup("").fixedId);
    }
}
