/*
 * Drives the groove tab end to end. setUp grants the microphone permission, adds one simulated
 * white light in room 33 and makes that room current in RoomCacheHelper. It also feeds
 * Robolectric's ShadowAudioRecord a continuous sine tone and adds GrooveFragment to a launched
 * activity. The tests let recording start and wait for a nine-byte command on the light. They then
 * leave the tab, through EventPauseAudioRecord or by pausing the activity, and check that the
 * light is off and RecordManager is idle. tearDown stops the shared RecordManager and waits for
 * IDLE before it clears the audio source, so the source is removed only after recording has
 * stopped.
 */
package com.norvidor.ble.fastcon.light.music;

import static com.norvidor.ble.fastcon.light.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import cn.com.broadlink.blelight.BLESimulator;

import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.RoomCacheHelper;
import com.norvidor.ble.fastcon.light.helper.recorder.RecordHelper;
import com.norvidor.ble.fastcon.light.helper.recorder.RecordManager;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventPauseAudioRecord;
import com.norvidor.ble.fastcon.light.ui.fragment.GrooveFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Groove tab: the microphone (Robolectric's audio record fed with a tone) becomes music commands
 * for the lights of the room; leaving the tab stops recording and switches the lights off.
 */
@RunWith(RobolectricTestRunner.class)
public class GrooveTabTest {
    /**
     * The same room id goes to the simulator and to the room cache, so the first command sent must
     * address group 33.
     */
    private static final int ROOM = 33;

    private Application mApp;
    private BLESimulator.Light mLight;
    private ActivityController<FragmentActivity> mHost;
    private FragmentActivity mActivity;
    private GrooveFragment mFragment;

    @Before
    public void setUp() {
        mApp = startApp();
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mLight = BLESimulator.add("00000000000000000000a0b0c0d00002", WHITE_LIGHT, 6, ROOM);
        RoomCacheHelper.setRoomInfo(new RoomInfo(ROOM, "Living room"), 0);
        // 1 kHz at 16 kHz: 16 samples a period
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter outlives each read, so every buffer continues the wave where the
            // previous one stopped, with no jump in phase.
            private long mT;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, mT++) {
                    // The amplitude of 12000 stays within a short's range. For example, mT = 4
                    // gives sin(π/2) = 1, so 12000; mT = 8 gives 0.
                    buffer[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * mT / 16.0));
                }
                return size;
            }
        });
        // The controller is kept so the second test can pause and resume the activity.
        mHost = launch(FragmentActivity.class, null);
        mActivity = mHost.get();
        mFragment = GrooveFragment.newInstance("", "");
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment, "TAB_GROOVE").commitNow();
    }

    @After
    public void tearDown() {
        RecordManager.getInstance().stop();
        waitFor("recording stopped", () -> RecordManager.getInstance().getState() == RecordHelper.RecordState.IDLE);
        ShadowAudioRecord.clearSource();
        mActivity.getSupportFragmentManager().beginTransaction().remove(mFragment).commitNow();
    }

    @Test
    public void microphoneFramesBecomeMusicCommandsAndLeavingSwitchesOff() throws IOException {
        // recording starts 500 ms after the tab shows
        idleFor(600);
        assertEquals(RecordHelper.RecordState.RECORDING, RecordManager.getInstance().getState());

        // Waits until the light's last command is nine bytes long, the music command length these
        // tests expect.
        waitFor("a music command", () -> mLight.lastCmd != null && mLight.lastCmd.length == 9);
        assertTrue(mLight.pwr);
        // The first logged send starts with "group 33", so commands go to the room's group rather
        // than to the light's own address.
        assertTrue(BLESimulator.sentLog().get(0).startsWith("group " + ROOM));

        // another tab picked: the main screen posts this
        EventBus.getDefault().post(new EventPauseAudioRecord());
        // The light's power is checked with no wait, so switching it off is expected to happen
        // synchronously with the post.
        assertFalse(mLight.pwr);
        waitFor("recording stopped", () -> RecordManager.getInstance().getState() == RecordHelper.RecordState.IDLE);
        // The wait gives any late music frame the chance to switch the light back on; pwr must
        // still be false after it.
        sleep(500);
        assertFalse("no music frame after the lights went off", mLight.pwr);

        // Recordings are written under the cache's record folder; the first one must start with
        // the RIFF header of a WAV file.
        File[] records = new File(mApp.getCacheDir(), "record").listFiles();
        assertNotNull(records);
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(records[0])) {
            assertEquals(4, in.read(head));
        }
        assertEquals("RIFF", new String(head, "US-ASCII"));
    }

    @Test
    public void theAppInTheBackgroundStopsRecordingUntilItComesBack() {
        idleFor(600);
        waitFor("a music command", () -> mLight.pwr);

        // Pausing the activity switches the light off at once and stops recording; after resume
        // the 600 ms idle covers the 500 ms start delay again.
        mHost.pause();
        assertFalse(mLight.pwr);
        waitFor("recording stopped", () -> RecordManager.getInstance().getState() == RecordHelper.RecordState.IDLE);

        mHost.resume();
        idleFor(600);
        assertEquals(RecordHelper.RecordState.RECORDING, RecordManager.getInstance().getState());
    }
}
