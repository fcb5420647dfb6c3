package com.norvidor.ble.fastcon.light.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.me.MeAboutActivity;
import com.norvidor.ble.fastcon.light.ui.me.MeHelpActivity;
import com.norvidor.ble.fastcon.light.ui.me.MeLanguageActivity;
import com.norvidor.ble.fastcon.light.ui.me.MeShareDevActivity;
import com.norvidor.ble.fastcon.light.ui.me.MeVoiceServiceActivity;
import com.norvidor.ble.fastcon.light.ui.room.RoomManageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Issue 5, job 6: the Me tab rows. */
@RunWith(RobolectricTestRunner.class)
public class StartMeTabTest {

    @Before
    public void setUp() throws InterruptedException {
        StartFlow.begin();
    }

    @After
    public void tearDown() {
        StartFlow.tearDown();
    }

    private static RecyclerView rows(ActivityController<MainActivity> main) throws InterruptedException {
        StartFlow.clickMenu(main.get(), "TAB_ME");
        RecyclerView rv = main.get().getSupportFragmentManager().findFragmentByTag("TAB_ME").getView().findViewById(R.id.rv_content);
        StartFlow.layout(rv);
        return rv;
    }

    private static String state(RecyclerView rv, int row) {
        return ((TextView) rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tv_state)).getText().toString();
    }

    @Test
    public void rowsOpenTheirScreensAndCountsShow() throws Exception {
        ActivityController<MainActivity> main = StartFlow.agreeAndReachMain();
        StartFlow.addDevice("b4e842000001", StartFlow.TYPE_LIGHT, 1, 1);
        RecyclerView rv = rows(main);
        assertEquals(7, rv.getAdapter().getItemCount());
        assertEquals("5", state(rv, 4));

        Class<?>[] opens = {MeVoiceServiceActivity.class, MeHelpActivity.class, MeShareDevActivity.class,
                MeLanguageActivity.class, RoomManageActivity.class, null, MeAboutActivity.class};
        for (int i = 0; i < opens.length; i++) {
            StartFlow.clickRow(rv, i);
            Intent started = StartFlow.nextStarted();
            if (opens[i] == null) {
                assertNull("device count row opens nothing", started);
            } else {
                assertEquals(opens[i].getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void phoneBHidesServiceAndShareRows() throws Exception {
        StartFlow.agreeAndReachMain();
        StorageHelper.savePhoneB(true);
        ActivityController<MainActivity> main = StartFlow.launch(MainActivity.class, null);
        RecyclerView rv = rows(main);
        assertEquals(5, rv.getAdapter().getItemCount());
        StartFlow.clickRow(rv, 0);
        assertEquals(MeHelpActivity.class.getName(), StartFlow.nextStarted().getComponent().getClassName());
        StartFlow.clickRow(rv, 4);
        assertEquals(MeAboutActivity.class.getName(), StartFlow.nextStarted().getComponent().getClassName());
    }
}
