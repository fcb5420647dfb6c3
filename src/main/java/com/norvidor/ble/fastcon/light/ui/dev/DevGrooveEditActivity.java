/*
 * Lets the user choose a music style and a sync switch, saving each change at once through
 * StorageHelper and posting EventMusicStyleChange so other screens can read the new setting.
 * initView fills both controls from storage and shows the sync row only when the intent marked a
 * fixed group. It relies on initData having set mIsFixedGroup first. setListener then attaches the
 * save handlers.
 */
package com.norvidor.ble.fastcon.light.ui.dev;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventMusicStyleChange;

import org.greenrobot.eventbus.EventBus;

/**
 * Rhythm settings the music and groove tabs read back: the music style (pace of the light
 * commands) and, when the target may be a fixed group (FLAG_IS_FIXED_GROUP), whether its lights
 * change together (StorageHelper.readGrooveStyle).
 */
public class DevGrooveEditActivity extends ETitleActivity {
    public static final String FLAG_IS_FIXED_GROUP = "FLAG_IS_FIXED_GROUP";
    /**
     * The order matters: a style's position in this array is the number saved by saveMusicStyle
     * and read back on the next start.
     */
    private static final int[] STYLE_IDS = {R.id.rb_rock, R.id.rb_jazz, R.id.rb_classical};

    private boolean mIsFixedGroup;
    private RadioGroup mRgStyle;
    private Switch mSwSync;

    @Override
    protected int provideLayout() {
        return R.layout.activity_dev_groove_edit;
    }

    @Override
    protected void initData() {
        mIsFixedGroup = getIntent().getBooleanExtra(FLAG_IS_FIXED_GROUP, false);
    }

    @Override
    protected void initView() {
        setTitle(R.string.groove_edit_title);
        mRgStyle = findViewById(R.id.rg_style);
        mSwSync = findViewById(R.id.sw_sync);
        // The stored style is used as an index, so 0 checks rb_rock, 1 rb_jazz and 2 rb_classical;
        // it must be within 0..2.
        mRgStyle.check(STYLE_IDS[StorageHelper.readMusicStyleFromSdcard()]);
        mSwSync.setChecked(StorageHelper.readGrooveStyle());
        findViewById(R.id.ll_sync).setVisibility(mIsFixedGroup ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setListener() {
        // setListener needs the views that initView assigned, so these listeners come after the
        // saved values are restored, and restoring them does not save or post again.
        mRgStyle.setOnCheckedChangeListener((group, checkedId) -> {
            // Maps the checked id back to its index; an id not in STYLE_IDS saves and posts
            // nothing.
            for (int i = 0; i < STYLE_IDS.length; i++) {
                if (STYLE_IDS[i] == checkedId) {
                    StorageHelper.saveMusicStyle(i);
                    EventBus.getDefault().post(new EventMusicStyleChange());
                }
            }
        });
        mSwSync.setOnCheckedChangeListener((buttonView, isChecked) -> {
            StorageHelper.saveGrooveStyle(isChecked);
            EventBus.getDefault().post(new EventMusicStyleChange());
        });
    }
}
