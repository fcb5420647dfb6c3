/*
 * Tests the rows of the Me tab. With phoneB unset there are seven rows, and each opens its own
 * screen except the device-count row. With phoneB set the voice-service and share rows are gone,
 * leaving five. rows() opens the tab and lays out the list first, so row views exist before they
 * are clicked.
 */
package com.norvidor.ble.fastcon.light.ui;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.me.MeAboutActivity;
import com.norvidor.ble.fastcon.light.ui.me.MeHelpActivity;
import com.norvidor.ble.fastcon.light.ui.me.MeLanguageActivity;
import com.norvidor.ble.fastcon.light.ui.me.MeShareDevActivity;
import com.norvidor.ble.fastcon.light.ui.me.MeVoiceServiceActivity;
import com.norvidor.ble.fastcon.light.ui.room.RoomManageActivity;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Me tab rows. */
@RunWith(RobolectricTestRunner.class)
public class StartMeTabTest {

    @Rule
    public final TestRule mStarted = startedApp();

    /**
     * Clicks the Me menu item, then finds the tab's list and lays it out; without layout the
     * RecyclerView has no child views for row and clickRow to use.
     */
    private static RecyclerView rows(ActivityController<MainActivity> main) {
        clickMenu(main.get(), "TAB_ME");
        RecyclerView rv = main.get().getSupportFragmentManager().findFragmentByTag("TAB_ME").getView().findViewById(R.id.rv_content);
        layout(rv);
        return rv;
    }

    @Test
    public void rowsOpenTheirScreensAndCountsShow() {
        ActivityController<MainActivity> main = agreeAndReachMain();
        storeDevice("b4e842000001", "Lamp", LIGHT, 1, 1);
        RecyclerView rv = rows(main);
        // Seven rows with phoneB unset.
        assertEquals(7, rv.getAdapter().getItemCount());
        // Row 4, the room row, must read 5, matching the five rooms that StartSplashTest expects
        // the first start to create.
        assertEquals("5", text(row(rv, 4), R.id.tv_state));

        // Index i is row i; null marks the row at index 5, which must start nothing.
        Class<?>[] opens = {MeVoiceServiceActivity.class, MeHelpActivity.class, MeShareDevActivity.class,
                MeLanguageActivity.class, RoomManageActivity.class, null, MeAboutActivity.class};
        for (int i = 0; i < opens.length; i++) {
            clickRow(rv, i);
            // Each row's intent is taken before the next click, so a row that starts nothing
            // yields null and not an earlier intent.
            Intent started = nextStarted();
            if (opens[i] == null) {
                assertNull("device count row opens nothing", started);
            } else {
                assertEquals(opens[i].getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void phoneBHidesServiceAndShareRows() {
        agreeAndReachMain();
        StorageHelper.savePhoneB(true);
        // The flag is read at launch, so a new MainActivity is started after saving it.
        ActivityController<MainActivity> main = launch(MainActivity.class, null);
        RecyclerView rv = rows(main);
        assertEquals(5, rv.getAdapter().getItemCount());
        // With two rows gone the indexes shift: row 0 is now help and row 4 is now about.
        clickRow(rv, 0);
        assertEquals(MeHelpActivity.class.getName(), nextStarted().getComponent().getClassName());
        clickRow(rv, 4);
        assertEquals(MeAboutActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
