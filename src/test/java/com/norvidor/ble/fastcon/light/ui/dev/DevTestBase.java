package com.norvidor.ble.fastcon.light.ui.dev;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.ServerHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.com.broadlink.blelight.BLESimulator;

/**
 * Common set-up of the device screen tests: the app started, the family database open with its
 * default rooms, no simulated devices in range (each test says which lights are in range).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public abstract class DevTestBase {
    protected Application mApp;

    @Before
    public void setUpHome() {
        mApp = RuntimeEnvironment.getApplication();
        // The application starts its services on a thread of its own.
        waitFor(() -> EAppUtils.getApp() == mApp && ServerHelper.getInstance().getCurrent() != null);
        EDBHelperManger.getInstance().releaseDBHelper();
        EDBHelperManger.getInstance().switchDatabase(StorageHelper.readCurrentFamilyGlobal(), false, true, true);
        StorageHelper.roomCreateDefault();
        BLEControlHelper.getInstance().loadRoom(null);
        BLEControlHelper.getInstance().initPhoneKey();
        BLESimulator.clear();
    }

    /** Runs posted work and background answers until cond holds (fails after 5 s). */
    protected static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("condition not reached", cond.getAsBoolean());
    }

    /** Lets time pass on the main looper (delayed posts, click debounce). */
    protected static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void click(View view) {
        pass(600);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps row position of a RecyclerView. */
    protected static void clickRow(Activity activity, int rvId, int position) {
        RecyclerView rv = activity.findViewById(rvId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 360, 2000);
        click(rv.findViewHolderForAdapterPosition(position).itemView);
    }

    protected static void clickTitleRight(Activity activity) {
        click(activity.findViewById(R.id.tv_right));
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next activity this one started, created and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue(intent.getComponent().getClassName(), cls.getName().equals(intent.getComponent().getClassName()));
        return start(cls, intent);
    }

    /** A light of the home: stored with its room, and in range with the same address. */
    protected static DeviceInfo homeLight(String did, int addr, int roomId) {
        DeviceInfo dev = new DeviceInfo();
        dev.did = did;
        dev.mac = did;
        dev.type = 43956;
        dev.addr = addr;
        dev.roomId = roomId;
        dev.name = BLEControlHelper.genDefaultName(dev);
        StorageHelper.devCreateOrUpdate(dev);
        BLESimulator.add(did, 43956, addr, roomId);
        return dev;
    }

    /** First stored room of the current floor (not "all"). */
    protected static RoomInfo firstRoom() {
        List<RoomInfo> rooms = new ArrayList<>();
        StorageHelper.roomQueryByFloor(RuntimeEnvironment.getApplication(), rooms, StorageHelper.readCurrentFloorRoomId(), false);
        return rooms.get(1);
    }
}
