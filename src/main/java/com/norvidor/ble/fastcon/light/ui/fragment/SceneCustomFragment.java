/*
 * Shows the device parts of one scene and lets the user edit them or add devices. reload reads the
 * scene's stored parts by scene id and keeps only the device ones (key below zero) in
 * mDevSceneList, which MyAdapter shows. A row click opens the part editor picked from the device's
 * type, and the add button opens the device picker with the devices already in the scene; both use
 * REQ_SCENE_DEV, so onActivityResult reloads the list afterwards. reload also gives a type-0 scene
 * the type from sceneType() once it has device parts; subclasses change that type and the hint
 * through tipRes and sceneType. On phone B the list is read-only.
 */
package com.norvidor.ble.fastcon.light.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.DeviceSceneInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.scene.SceneContentCurtainActivity;
import com.norvidor.ble.fastcon.light.ui.scene.SceneContentLightActivity;
import com.norvidor.ble.fastcon.light.ui.scene.SceneContentRelayPanelActivity;
import com.norvidor.ble.fastcon.light.ui.scene.SceneSelectDevActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.recyclerview.divideritemdecoration.EDividerUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom tab: the devices that take part in the scene, each with its stored part. A row opens the
 * device's part editor; "add" picks further devices through SceneSelectDevActivity.
 */
public class SceneCustomFragment extends Fragment {

    protected static final String ARG_SCENE   = "ARG_SCENE";
    /**
     * Request code of the device pickers and part editors; SceneDetailActivity forwards it here.
     */
    public static final int REQ_SCENE_DEV = 112;

    protected RoomSceneInfo       mRoomSceneInfo;
    /**
     * The adapter and the divider decoration are both built on this list, so reload clears and
     * refills it in place; assigning a new list would leave both showing the old one.
     */
    private List<DeviceSceneInfo> mDevSceneList = new ArrayList<>();
    private MyAdapter             mAdapter;
    private TextView              mTvAdd;

    public static SceneCustomFragment newInstance(RoomSceneInfo sceneInfo) {
        SceneCustomFragment fragment = new SceneCustomFragment();
        fragment.setArguments(args(sceneInfo));
        return fragment;
    }

    protected static Bundle args(RoomSceneInfo sceneInfo) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_SCENE, sceneInfo);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mRoomSceneInfo is read here and used from then on, including when reload changes its
        // type.
        mRoomSceneInfo = getArguments().getParcelable(ARG_SCENE);
    }

    /**
     * Hint shown above the list.
     */
    protected int tipRes() {
        return R.string.tip_scene_select_dev;
    }

    /**
     * Type a new scene (type 0) takes once it has a device part from this tab: it then runs by its
     * scene id on the devices. The scene object is the one SceneDetailActivity saves on Done.
     */
    protected int sceneType() {
        return 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scene_dev, container, false);
        TextView tvTip = view.findViewById(R.id.tv_tip);
        RecyclerView rvContent = view.findViewById(R.id.rv_content);
        mTvAdd = view.findViewById(R.id.tv_add);
        tvTip.setText(tipRes());

        mAdapter = new MyAdapter();
        rvContent.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvContent.addItemDecoration(EDividerUtil.getDefault(EAppUtils.getApp(), mDevSceneList, false, false,
                EAppUtils.getApp().getColor(R.color.color_divide_line), 2, 0, 0, 0));
        rvContent.setAdapter(mAdapter);

        // On phone B the add button is hidden and no row or add listeners are set, so nothing can
        // be edited.
        if (StorageHelper.isPhoneB()) {
            mTvAdd.setVisibility(View.GONE);
        } else {
            mAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
                @Override
                public void onClick(int position, int id) {
                    DeviceSceneInfo devScene = mAdapter.getItem(position);
                    // An unknown device gives null, editorOf then returns null, and the click does
                    // nothing.
                    DeviceInfo dev = StorageHelper.devQueryById(devScene.did);
                    Class<?> editor = editorOf(dev);
                    if (editor != null) {
                        EActivityStartHelper.build(getActivity(), editor)
                                .withParcelable("FLAG_DATA", dev)
                                .withParcelable("FLAG_SCENE", mRoomSceneInfo)
                                .withParcelable("FLAG_PANEL_BTN", devScene)
                                .navigation(REQ_SCENE_DEV);
                    }
                }
            });
            mTvAdd.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    // The dids of the devices already in the scene are passed so the picker can
                    // tell them apart from new choices.
                    ArrayList<String> didList = new ArrayList<>();
                    for (DeviceSceneInfo devScene : mDevSceneList) {
                        didList.add(devScene.did);
                    }
                    EActivityStartHelper.build(getActivity(), SceneSelectDevActivity.class)
                            .withBoolean(SceneSelectDevActivity.FLAG_IS_PANEL, false)
                            .withParcelable(SceneSelectDevActivity.FLAG_DATA, mRoomSceneInfo)
                            .withStringArray(SceneSelectDevActivity.FLAG_SELECTED_DID_LIST, didList)
                            .navigation(REQ_SCENE_DEV);
                }
            });
        }
        reload();
        return view;
    }

    /**
     * The first matching check wins: a type that counts as a light opens the light editor even if
     * a later check would also match. A type that is none of the three returns null, so its row
     * opens nothing.
     */
    private static Class<?> editorOf(DeviceInfo dev) {
        if (dev == null) {
            return null;
        }
        if (BLEControlHelper.isLight(dev.type)) {
            return SceneContentLightActivity.class;
        } else if (BLEControlHelper.isRelayPanel(dev.type)) {
            return SceneContentRelayPanelActivity.class;
        } else if (BLEControlHelper.isCurtain(dev.type)) {
            return SceneContentCurtainActivity.class;
        }
        return null;
    }

    private void reload() {
        mDevSceneList.clear();
        List<DeviceSceneInfo> all = new ArrayList<>();
        // queryDevScene fills the given list with every stored part of this scene, panel keys
        // included; the loop below filters them.
        StorageHelper.queryDevScene(mRoomSceneInfo.sceneId, all, false);
        // Device parts only; panel keys (key >= 0) are listed by SceneDetailActivity.
        for (DeviceSceneInfo devScene : all) {
            if (devScene.key < 0) {
                mDevSceneList.add(devScene);
            }
        }
        // For example, a new scene (type 0) with two device parts becomes type 1 on this tab and
        // type 2 on the current-device tab. A scene that already has a type keeps it, and an empty
        // list leaves type 0.
        if (mRoomSceneInfo.type == 0 && !mDevSceneList.isEmpty()) {
            mRoomSceneInfo.type = sceneType();
        }
        // onCreateView creates the adapter before it calls reload, so this check matters only when
        // the adapter is not there yet.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result with this request code reloads the list, whatever the result code, even a
        // cancel, so the list always shows what is stored.
        if (requestCode == REQ_SCENE_DEV && mAdapter != null) {
            reload();
        }
    }

    class MyAdapter extends EBaseRecyclerAdapter<DeviceSceneInfo> {
        MyAdapter() {
            super(mDevSceneList, R.layout.item_single_text);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            DeviceSceneInfo devScene = getItem(position);
            // When the device is not found, only the state text is set for the row; its name and
            // icon are left untouched.
            DeviceInfo dev = BLEControlHelper.getInstance().getDevById(devScene.did);
            if (dev != null) {
                holder.setTextViewDrawable(R.id.tv_name, dev.parseIcon(), 0, 0, 0);
                holder.setText(R.id.tv_name, dev.name);
            }
            holder.setText(R.id.tv_state, partDesc(dev, devScene.command));
        }
    }

    /**
     * Commands are matched without regard to case: "current" and "exception" get their own texts.
     * Any other non-null command on a light, except "default", is decoded by parseDesc. Everything
     * else, such as a null command, "default" or a device that is not a light, shows the generic
     * device-state title.
     */
    private String partDesc(DeviceInfo dev, String command) {
        if ("current".equalsIgnoreCase(command)) {
            return getString(R.string.scene_type_current_device);
        } else if ("exception".equalsIgnoreCase(command)) {
            return getString(R.string.scene_dev_except);
        } else if (dev != null && BLEControlHelper.isLight(dev.type) && command != null && !"default".equalsIgnoreCase(command)) {
            return BLEControlHelper.parseDesc(dev.type, command);
        }
        return getString(R.string.title_dev_state);
    }
}
