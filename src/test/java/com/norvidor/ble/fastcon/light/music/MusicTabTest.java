/*
 * Tests the music tab against a real MusicService, a simulated light in room 33 and Robolectric's
 * media shadows. setUp makes every media file report 5000 ms and copies the bundled mp3 files. It
 * also creates the service and registers its binder so MusicFragment's bindService reaches it,
 * then adds the fragment. Light commands appear only when captureTone makes the service's
 * visualizer deliver one FFT frame. The tests then read the simulator's last nine-byte command,
 * where byte 6 is the room and byte 8 the pace they check. tearDown destroys the service so each
 * test builds its own.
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
import android.content.ComponentName;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.BLESimulator;
import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.MusicHelper;
import com.norvidor.ble.fastcon.light.helper.RoomCacheHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.service.MusicService;
import com.norvidor.ble.fastcon.light.ui.dev.DevGrooveEditActivity;
import com.norvidor.ble.fastcon.light.ui.fragment.MusicFragment;
import com.norvidor.ble.fastcon.light.util.EMediaSyncUtils;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Music tab: built-in songs listed, a song played through the tab drives the lights of the chosen
 * room, play mode and style changes, and leaving the tab pauses and switches the lights off.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTabTest {
    private static final int ROOM = 33;

    private Application mApp;
    private ServiceController<MusicService> mService;
    private BLESimulator.Light mLight;
    private FragmentActivity mActivity;
    private MusicFragment mFragment;

    @Before
    public void setUp() {
        mApp = startApp();
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mLight = BLESimulator.add("00000000000000000000a0b0c0d00001", WHITE_LIGHT, 5, ROOM);
        RoomCacheHelper.setRoomInfo(new RoomInfo(ROOM, "Living room"), 0);
        // MediaInfo takes a duration of 5000 ms and a preparation delay of 0, so every song is
        // prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ((EBaseApplication) mApp).copyMp3Assets();

        // bindService reaches the real service (Robolectric hands out the binder registered here)
        mService = Robolectric.buildService(MusicService.class).create();
        // Robolectric returns this binder to any bindService call for MusicService, so the
        // fragment talks to mService's instance.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, MusicService.class), mService.get().onBind(new Intent()));

        mActivity = start(FragmentActivity.class, null);
        mFragment = MusicFragment.newInstance("", "");
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment, "TAB_MUSIC").commitNow();
        // The short idle lets the fragment bind to the service and fill its list before any test
        // reads it.
        idleFor(100);
    }

    @After
    public void tearDown() {
        mService.destroy();
    }

    @Test
    public void builtInSongsListedAndPlayingDrivesTheRoomLights() {
        RecyclerView list = view(R.id.rv_content);
        // Three built-in songs are listed; the first, evening_steps, shows the built-in tag.
        assertEquals(3, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("evening_steps", text(first, R.id.tv_song_name));
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_build_in).getVisibility());
        // the saved songs are handed to the media scanner by their file path
        File songs = new File(Environment.getExternalStorageDirectory(), MusicHelper.BUILD_IN_DIR);
        // The broadcast carries the songs folder as a file Uri, and it is the last broadcast sent.
        EMediaSyncUtils.mediaScanBroadcast(songs);
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        assertEquals(Uri.fromFile(songs), sent.get(sent.size() - 1).getData());

        // Clicking row 1 plays low_hum, and the tab's title shows that song.
        row(list, 1).performClick();
        idle();
        assertTrue(binder().isPlaying());
        assertEquals("low_hum", this.<TextView>view(R.id.tv_song_name).getText().toString());

        captureTone();
        assertEquals(9, mLight.lastCmd.length);
        assertTrue(mLight.pwr);
        String last = BLESimulator.sentLog().get(BLESimulator.sentLog().size() - 1);
        assertTrue(last, last.startsWith("group " + ROOM));
        // Byte 6 of the nine-byte command equals the room, 33.
        assertEquals(ROOM, mLight.lastCmd[6]);

        // the title popup's first row (the whole home) mid-song: the payload names it too
        view(R.id.tv_title).performClick();
        idleFor(600);
        clickRow(popupList(), 0);
        idleFor(300);
        captureTone();
        last = BLESimulator.sentLog().get(BLESimulator.sentLog().size() - 1);
        assertTrue(last, last.matches("group 0\\b.*"));
        // The log entry reads as "group 0 … :hex", so the text after the colon is decoded and its
        // byte 6 must now be 0.
        assertEquals(0, EConvertUtils.hexStr2Bytes(last.substring(last.indexOf(':') + 1))[6]);
    }

    @Test
    public void playModeCyclesAndStyleSetsThePace() {
        ImageView mode = view(R.id.iv_song_mode);
        // Each click moves to the next play mode, and the icons are expected in this order: repeat
        // one, random, repeat all.
        int[] icons = {R.mipmap.icon_music_recycle_one, R.mipmap.icon_music_radom, R.mipmap.icon_music_recycle};
        for (int icon : icons) {
            mode.performClick();
            idleFor(600);
            // getCreatedFromResId tells which mipmap the ImageView is showing after the click.
            assertEquals(icon, shadowOf(mode.getDrawable()).getCreatedFromResId());
        }

        // the rhythm settings screen: classical (slow change speed 2)
        Intent intent = new Intent(mApp, DevGrooveEditActivity.class).putExtra(DevGrooveEditActivity.FLAG_IS_FIXED_GROUP, true);
        DevGrooveEditActivity edit = start(DevGrooveEditActivity.class, intent);
        ((RadioButton) edit.findViewById(R.id.rb_classical)).setChecked(true);
        // Checking classical saves style 2 at once; the playing song then sends 2 in byte 8.
        assertEquals(2, StorageHelper.readMusicStyleFromSdcard());

        view(R.id.iv_play).performClick();
        idle();
        assertTrue(binder().isPlaying());
        captureTone();
        assertEquals(2, mLight.lastCmd[8]);

        ((RadioButton) edit.findViewById(R.id.rb_rock)).setChecked(true);
        // Switching to rock mid-song needs no restart: after 300 ms the next frame carries 0 in
        // byte 8.
        idleFor(300);
        captureTone();
        assertEquals(0, mLight.lastCmd[8]);
    }

    @Test
    public void leavingTheTabPausesAndSwitchesTheLightsOff() {
        view(R.id.iv_play).performClick();
        idle();
        captureTone();
        assertTrue(mLight.pwr);

        // Hiding the fragment is how the tab is left here; playback pauses and the light goes off.
        mActivity.getSupportFragmentManager().beginTransaction().hide(mFragment).commitNow();
        idle();
        assertFalse(binder().isPlaying());
        assertFalse(mLight.pwr);
    }

    /** The player's visualizer hears a 1 kHz tone once. */
    private void captureTone() {
        // mVisualizer is private, so it is read by reflection; these tests call captureTone only
        // after a song has started, and it asserts the field is set.
        Visualizer visualizer = ReflectionHelpers.getField(mService.get(), "mVisualizer");
        assertNotNull(visualizer);
        ShadowVisualizer shadow = Shadow.extract(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // In the Android Visualizer FFT layout, fft[2k] and fft[2k+1] are the real and
                // imaginary parts of bin k. This puts 90 and 40 (magnitude about 98.5) into bin 64
                // and leaves the other bytes as passed in.
                fft[2 * 64] = 90;
                fft[2 * 64 + 1] = 40;
                return Visualizer.SUCCESS;
            }
        });
        // The listener is called once with this frame, which produces exactly one round of light
        // commands.
        shadow.triggerDataCapture();
    }

    private MusicService.MyBinder binder() {
        // onBind returns the service's binder again; the cast to MyBinder gives access to
        // isPlaying.
        return (MusicService.MyBinder) mService.get().onBind(new Intent());
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) mFragment.getView().findViewById(id);
    }
}
