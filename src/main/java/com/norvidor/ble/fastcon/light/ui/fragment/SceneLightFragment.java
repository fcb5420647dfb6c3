/*
 * Edits one light state for a scene's room, using a power toggle and two sliders. onCreate takes
 * the scene's stored hex command, or "00" when it is empty. onCreateView parses that command into
 * the controls and attaches listeners. Each change builds a new hex command from the controls,
 * keeps it in mCommand and sends it to the room's light group. getSceneInfo writes mCommand back
 * into the scene. On phone B the controls are read-only.
 */
package com.norvidor.ble.fastcon.light.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.scene.SceneContentLightActivity;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;

/**
 * Light tab of a type-0 scene: one light state (power, brightness, colour temperature) for the
 * scene's room. getSceneInfo gives the scene with that state as its hex command, or "00" while
 * nothing has been set.
 */
public class SceneLightFragment extends Fragment {

    private static final String ARG_SCENE = "ARG_SCENE";
    /**
     * Marks a scene with no light state; it is not parsed and stays the command until the user
     * changes something.
     */
    private static final String CMD_NONE  = "00";

    private RoomSceneInfo mRoomSceneInfo;
    private String        mCommand;
    /**
     * Power starts on, both for a new scene and when the stored command cannot be parsed.
     */
    private boolean       mPwr = true;

    private TextView mTvPwr;
    private TextView mTvLightness;
    private SeekBar  mSkLightness;
    private TextView mTvCw;
    private SeekBar  mSkCw;

    public static SceneLightFragment newInstance(RoomSceneInfo sceneInfo) {
        SceneLightFragment fragment = new SceneLightFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SCENE, sceneInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoomSceneInfo = getArguments().getParcelable(ARG_SCENE);
        // A null or empty command is stored as CMD_NONE, so later code only has to compare against
        // one value.
        mCommand = TextUtils.isEmpty(mRoomSceneInfo.command) ? CMD_NONE : mRoomSceneInfo.command;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scene_light, container, false);
        mTvPwr = view.findViewById(R.id.tv_pwr);
        mTvLightness = view.findViewById(R.id.tv_lightness);
        mSkLightness = view.findViewById(R.id.sk_lightness);
        mTvCw = view.findViewById(R.id.tv_cw);
        mSkCw = view.findViewById(R.id.sk_cw);

        // Default slider positions, used for a new scene or when parseLightCommand returns null.
        mSkLightness.setProgress(100);
        mSkCw.setProgress(128);
        if (!CMD_NONE.equals(mCommand)) {
            // The parsed state is read as power, lightness and colour temperature. Lightness is
            // turned into a percent before it becomes slider progress, while colour temperature
            // goes to the slider unchanged.
            int[] state = SceneContentLightActivity.parseLightCommand(mCommand);
            if (state != null) {
                mPwr = state[0] != 0;
                mSkLightness.setProgress(SceneContentLightActivity.lightnessPercent(state[1]));
                mSkCw.setProgress(state[2]);
            }
        }
        // The labels are filled before the listeners are attached below, so the setProgress calls
        // above do not send any command.
        refreshView();

        boolean editable = !StorageHelper.isPhoneB();
        mSkLightness.setEnabled(editable);
        mSkCw.setEnabled(editable);
        if (editable) {
            mTvPwr.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    mPwr = !mPwr;
                    onStateChanged();
                }
            });
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // While a slider is dragged only the labels follow it; the command is built
                    // and sent once the touch ends.
                    refreshView();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    onStateChanged();
                }
            };
            mSkLightness.setOnSeekBarChangeListener(listener);
            mSkCw.setOnSeekBarChangeListener(listener);
        }
        return view;
    }

    private void refreshView() {
        mTvPwr.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, mPwr ? R.mipmap.icon_switch_on : R.mipmap.icon_switch_off, 0);
        mTvLightness.setText(getString(R.string.scene_light_lightness, mSkLightness.getProgress()));
        mTvCw.setText(getString(R.string.scene_light_cw, mSkCw.getProgress()));
    }

    /**
     * Takes the controls as the scene's state and shows it on the room's lights.
     */
    private void onStateChanged() {
        // Refreshing here is what updates the switch icon after a power toggle, since the toggle
        // does not refresh the view itself.
        refreshView();
        String hex = SceneContentLightActivity.lightCommand(mPwr, mSkLightness.getProgress(), mSkCw.getProgress());
        mCommand = hex;
        // The hex command is turned into bytes and sent to the room's light group, so the user
        // sees the new state on the lights right away.
        BLEControlHelper.getInstance().controlLightGroupWithRemote(mRoomSceneInfo.roomId, EConvertUtils.hexStr2Bytes(hex), 100);
    }

    public RoomSceneInfo getSceneInfo() {
        // If nothing was changed, the command is the one loaded in onCreate, or "00" when there
        // was none.
        mRoomSceneInfo.command = mCommand;
        return mRoomSceneInfo;
    }
}
