/*
 * Takes the cached room, or room 0 when none is cached, and reads that room's stored scenes. It
 * gives the new scene the item number after the highest one in use and builds it in memory only.
 * The scene is then handed to SceneDetailActivity as a parcelable.
 */
package com.norvidor.ble.fastcon.light.helper;

import android.app.Activity;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.ui.scene.SceneDetailActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EToastUtils;

import java.util.ArrayList;

/**
 * Starts a new light scene (type 0) in the current room and opens its editor. The scene is saved
 * by the editor. Scene ids: roomId * 65536 + item (1..255); 1 and 2 of room 0 are all-on/all-off.
 */
public class NewSceneHelper {
    private static final int MAX_ITEM = 255;

    public static void createSceneAndGoNext(Activity activity) {
        if (activity == null) {
            return;
        }
        RoomInfo room = RoomCacheHelper.getRoomInfo();
        int roomId = room == null ? 0 : room.getId();
        ArrayList<RoomSceneInfo> scenes = new ArrayList<>();
        StorageHelper.queryRoomSceneByRoomId(roomId, scenes);
        // Starting at 2 keeps items 1 and 2 free, so an empty room's first scene gets item 3.
        int item = 2;
        for (RoomSceneInfo s : scenes) {
            // The low 16 bits are the item: in room 3, scenes 196611 and 196613 give items 3 and
            // 5, so the new item is 6 and the new id 196614.
            item = Math.max(item, s.sceneId & 0xFFFF);
        }
        item++;
        // Only the highest item counts, and gaps are not reused, so the limit is reached once any
        // scene holds item 255.
        if (item > MAX_ITEM) {
            EToastUtils.show(R.string.ble_scene_full);
            return;
        }
        RoomSceneInfo scene = new RoomSceneInfo();
        scene.sceneId = roomId * 65536 + item;
        scene.roomId = roomId;
        scene.type = 0;
        scene.orderInRoom = scenes.size();
        // The shown number comes from the scene count plus one, so it can differ from the item in
        // the id.
        scene.name = activity.getString(R.string.ble_new_scene_name, scenes.size() + 1);
        scene.image = "icon_scene_custom";
        scene.backColor = 1;
        scene.command = "";
        EActivityStartHelper.build(activity, SceneDetailActivity.class)
                .withParcelable(SceneDetailActivity.TAG_SCENE_INFO, scene)
                .navigation();
    }
}
