/*
 * Maps floors and rooms onto a numeric id space cut into blocks of 32. A floor's id is a positive
 * multiple of 32, and its rooms take the ids below it in the same block, so floor index 0 has id
 * 32 and rooms 1 to 31. Pure arithmetic helpers convert between floor index, floor id, room id and
 * room type, and genNewRoomId and getRoomTypeByRoomId follow the same candidate scheme in opposite
 * directions. The creation methods write a floor's default rooms through a RoomInfoDao, optionally
 * build default scenes from an XML resource, store them through StorageHelper and post
 * EventRoomListChange. Stored floors and devices are read through StorageHelper and
 * BLEControlHelper.
 */
package com.norvidor.ble.fastcon.light.helper;

import android.content.res.XmlResourceParser;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.DBDeviceHelper;
import com.norvidor.ble.fastcon.light.db.base.EDBHelperManger;
import com.norvidor.ble.fastcon.light.db.dao.RoomInfoDao;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomSceneInfo;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventRoomListChange;
import com.norvidor.ble.fastcon.light.util.EAppUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FloorManageHelper {
    public static final int FLOOR_MAX_CNT = 6;

    /**
     * Base id of each 32-id block. Entry i + 1 is also the floor id of floor index i, so with six
     * floors at indices 0 to 5, the seventh entry gives the upper bound that genNewRoomId checks
     * for index 5.
     */
    public final static int[] GROUP_ID_ARRAY = {0, 32, 64, 96, 128, 160, 192};

    public final static int[] ROOM_ID_PREFIX = {1, 12, 13};

    /**
     * Types 1 to 5 get three candidate ids in genNewRoomId, types 6 to 11 get one fixed id, and
     * type 12 falls through to the custom branch.
     */
    public final static int[] ROOM_TYPE_ARRAY = {
            1,
            2,
            3,
            4,
            5,
            6,
            7,

            8,
            9,
            10,
            11,
            12,
    };

    /**
     * The five types that each new floor gets as rooms. Each type also serves as an index into the
     * default room name array.
     */
    public final static int[] DEFAULT_ROOM_TYPE_ARRAY = {
            1,
            2,
            3,
            4,
            5,
    };

    /**
     * Returns the base of block floorIndex, for example 1 gives 32. floorIndex must be in 0..6.
     */
    public static int getRoomId(int floorIndex) {
        return GROUP_ID_ARRAY[floorIndex];
    }

    public static int getFloorIndex(int floorId) {
        // Expects a floor id: 32 gives 0 and 64 gives 1. Any id below 32 gives -1.
        return (floorId / 32) - 1;
    }

    /**
     * 是否为楼层id
     *
     * @param floorId
     */
    public static boolean isFloor(int floorId) {
        // A floor id must be a positive multiple of 32, so 0 is not a floor.
        return floorId > 0 && (floorId % 32) == 0;
    }

    public static boolean isFloorModeOpen() {
        // The list is filled only to test whether storage holds at least one floor record.
        ArrayList<RoomInfo> floorList = new ArrayList<>();
        StorageHelper.floorQueryAll(floorList);
        return !floorList.isEmpty();
    }

    public static boolean isSameFloor(int roomId, int floorId) {
        if (!isFloor(floorId)) {
            return false;
        }
        // The room's block number plus one must equal the floor's multiple of 32. Room 40 gives 40
        // / 32 + 1 = 2 and floor 64 gives 2, so they match; room 31 gives 1, which matches floor
        // 32.
        return ((roomId / 32) + 1) == (floorId / 32);
    }

    public static boolean isAllDevSupportFloor() {
        ArrayList<DeviceInfo> devList = new ArrayList<>();
        ArrayList<DeviceInfo> lightList = new ArrayList<>();
        StorageHelper.devQueryAllNorGateway(devList);
        // Only lights are counted, and non-light devices never affect the result. The result is
        // true only when at least one light exists and every light reports supportFloor.
        int cnt = 0;
        for (DeviceInfo deviceInfo : devList) {
            if (BLEControlHelper.isLight(deviceInfo.type)) {
                lightList.add(deviceInfo);
                if (deviceInfo.supportFloor()) {
                    cnt++;
                }
            }
        }

        if (lightList.isEmpty()) {
            return false;
        }

        if (cnt == lightList.size()) {
            return true;
        }

        return false;
    }

    /**
     * 在楼层floorIndex下，用户创建了类型为roomType的房间。在此范围内，为该房间分配一个可用的roomId
     *
     * @param floorIndex    楼层序号
     * @param roomType      房间类型
     * @param currentRoomList 楼层id下的房间列表
     * @return 新房间的roomId
     */
    public static int genNewRoomId(int floorIndex, int roomType, List<RoomInfo> currentRoomList) {
        // Any type up to 5, including zero or negative, takes this branch and tries three ids in
        // order. For floor index 1 and type 3 these are 35, then 35 + 3 + 10 = 48, then 49. It
        // returns -1 when all three are taken; a null list counts as empty, so the first candidate
        // is returned.
        if (roomType <= 5) {
            int firstIdRoom = roomType;
            firstIdRoom += floorIndex * 32;

            // 候选id：楼层基址 + 类型，楼层基址 + 类型 * 2 + 10 / + 11
            int[] candidateArray = new int[3];
            candidateArray[0] = firstIdRoom;
            candidateArray[1] = firstIdRoom + roomType + 10;
            candidateArray[2] = firstIdRoom + roomType + 11;
            for (int candidateId : candidateArray) {
                if (!isRoomIdUsed(candidateId, currentRoomList)) {
                    return candidateId;
                }
            }

            return -1;
        } else if (roomType <= 11) {
            // Types 6 to 11 get exactly one id, for example floor index 2 and type 7 give 71. It
            // returns -1 if that id is taken.
            int roomId = roomType + floorIndex * 32;
            if (!isRoomIdUsed(roomId, currentRoomList)) {
                return roomId;
            }
            return -1;
        }

        // Any other type is custom and takes one above the largest non-floor id in
        // currentRoomList, or the floor's first id when it holds no rooms. The list must hold this
        // floor's rooms and must not be null here.
        int max = GROUP_ID_ARRAY[floorIndex];
        for (RoomInfo room : currentRoomList) {
            if (!FloorManageHelper.isFloor(room.getId())) {
                max = Math.max(max, room.getId());
            }
        }

        int roomId = max + 1;
        // -2 means the next id would reach the following block's base, so the floor's custom slots
        // are used up. floorIndex must be at most 5 to stay inside the array.
        if (roomId >= GROUP_ID_ARRAY[floorIndex + 1]) {
            return -2;
        }

        return roomId;
    }

    public static boolean isRoomIdUsed(int roomId, List<RoomInfo> roomList) {
        // A null list means no id is in use; the creation methods rely on this by passing null.
        if (roomList == null) {
            return false;
        }

        for (RoomInfo room : roomList) {
            if (room.getId() == roomId) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取楼层的房间Id范围
     *
     * @param floorIndex
     * @return {begin, end}
     */
    public static int[] getRoomIdRangeByFloor(int floorIndex) {
        // Floor index 0 gives {1, 32}, so the end of the range is the floor's own id.
        int[] range = new int[2];
        range[0] = GROUP_ID_ARRAY[floorIndex] + 1;
        range[1] = GROUP_ID_ARRAY[floorIndex] + 32;
        return range;
    }

    /**
     * @param roomId
     * @return 房间类型，楼层内序号不小于22时返回-1
     */
    public static int getRoomTypeByRoomId(int roomId) {
        int type;
        // Reverses genNewRoomId's candidate scheme using the position inside the block. 16 and 17
        // give 6 / 2 and 7 / 2, which are both 3; 12 and 13 give 1; 6 to 11 stay as they are.
        // Floor ids give 0, and positions 22 to 31 give -1.
        roomId = (roomId % 32);

        if (roomId >= 22) {
            type = -1;
        } else if (roomId > 11) {
            type = (roomId - 10) / 2;
        } else {
            type = roomId;
        }

        return type;
    }

    /**
     * 根据房间id获取楼层
     *
     * @param roomId
     * @return
     */
    public static RoomInfo getFloorByRoomId(int roomId) {
        // A room id is raised to the floor id that closes its block: 40 becomes (1 + 1) * 32 = 64.
        // Floor ids are looked up unchanged.
        if (!FloorManageHelper.isFloor(roomId)) {
            roomId = (roomId / 32 + 1) * 32;
        }
        return BLEControlHelper.getInstance().getRoomById(roomId);
    }

    public static void clearFloorByRoomId(int floorId) {
        StorageHelper.clearFloorByRoomId(floorId);
    }

    public static void createDefaultFloor() {
        // Writes the five default rooms of floor index 0, ids 1 to 5, straight through a new DAO.
        // The floor RoomInfo only supplies the index and is not stored here. Any exception is
        // printed and swallowed, so a failure can leave only some rooms written.
        try {
            ArrayList<RoomInfo> roomInfoList = new ArrayList<>();

            //新建楼层
            RoomInfo floorInfo = new RoomInfo(32, EAppUtils
                    .getString(R.string.floor_name_1f));

            //获取默认房间名
            RoomInfoDao mRoomDao = new RoomInfoDao(EDBHelperManger.getInstance().getHelper(EAppUtils.getApp(), DBDeviceHelper.class));
            // names is indexed by room type, so it needs at least six entries.
            String[] names = StorageHelper.getDefaultRoomArray(null);
            //创建楼层下的房间
            for (int type : FloorManageHelper.DEFAULT_ROOM_TYPE_ARRAY) {
                int roomId = FloorManageHelper.genNewRoomId(FloorManageHelper.getFloorIndex(floorInfo.getId()), type, null);
                RoomInfo room = new RoomInfo(roomId, names[type]);
                mRoomDao.createOrUpdate(room);
                roomInfoList.add(room);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void createFloor(RoomInfo floorInfo) {
        // Delegates entirely to StorageHelper.roomCreate, which defines the two zero arguments.
        StorageHelper.roomCreate(0, 0, floorInfo);
    }

    /**
     * 创建楼层下的默认房间及默认场景（场景type 3）
     */
    public static void createFloor(RoomInfo floorInfo, boolean addDefaultScene, boolean createFloor) {
        try {
            List<RoomInfo> roomInfoList = new ArrayList<>();

            //创建楼层下的房间
            RoomInfoDao mRoomDao = new RoomInfoDao(EDBHelperManger.getInstance().getHelper(EAppUtils.getApp(), DBDeviceHelper.class));
            // Storing the floor first puts it at index 0 of roomInfoList. The XML "room" index 0
            // then means the floor, and 1 to 5 mean the default rooms in type order.
            if(createFloor){
                floorInfo.setChanged(true);
                mRoomDao.createOrUpdate(floorInfo);
                roomInfoList.add(floorInfo);
            }
            String[] names = StorageHelper.getDefaultRoomArray(null);
            for (int type : FloorManageHelper.DEFAULT_ROOM_TYPE_ARRAY) {

                // Because the list is null, each type takes its first candidate without checking
                // stored rooms, so floor 64 always gets rooms 33 to 37.
                int roomId = FloorManageHelper.genNewRoomId(FloorManageHelper.getFloorIndex(floorInfo.getId()), type, null);
                RoomInfo room = new RoomInfo(roomId, names[type]);
                mRoomDao.createOrUpdate(room);
                roomInfoList.add(room);
            }

            ArrayList<RoomSceneInfo> mDBRoomSceneList = new ArrayList<>();

            //创建楼层等设备的默认场景
            if (addDefaultScene) {
                //全开、全关场景
                RoomSceneInfo allOnRoomSceneInfo = new RoomSceneInfo();
                allOnRoomSceneInfo.name = EAppUtils.getString(R.string.common_all_on);
                allOnRoomSceneInfo.image = "icon_scene_all_on";
                allOnRoomSceneInfo.roomId = 0;
                allOnRoomSceneInfo.backColor = 1;
                allOnRoomSceneInfo.sceneId = 1;
                allOnRoomSceneInfo.orderInRoom = 1;
                allOnRoomSceneInfo.type = 3;
                RoomSceneInfo offRoomSceneInfo = new RoomSceneInfo();
                offRoomSceneInfo.name = EAppUtils.getString(R.string.common_all_off);
                offRoomSceneInfo.image = "icon_scene_all_off";
                offRoomSceneInfo.roomId = 0;
                offRoomSceneInfo.backColor = 2;
                offRoomSceneInfo.sceneId = 2;
                offRoomSceneInfo.orderInRoom = 2;
                offRoomSceneInfo.type = 3;
                mDBRoomSceneList.add(allOnRoomSceneInfo);
                mDBRoomSceneList.add(offRoomSceneInfo);
            }

            XmlResourceParser parser = EAppUtils.getApp().getResources().getXml(R.xml.default_room_scene);

            try {

                //开始解析
                while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlResourceParser.START_TAG) {
                        if (parser.getName().equals("item")) {
                            RoomSceneInfo scene = new RoomSceneInfo();
                            int index = parser.getAttributeIntValue(null, "room", 0);
                            if(createFloor){
                                scene.roomId = roomInfoList.get(index).getId();
                            }else {
                                // Without the floor in the list, items for room 0 are dropped and
                                // the other indices shift down by one. The next() before continue
                                // is needed because continue skips the advance at the end of the
                                // loop; without it the loop would repeat on the same tag forever.
                                if(index==0){
                                    parser.next();
                                    continue;
                                }
                                scene.roomId = roomInfoList.get(index-1).getId();
                            }
                            scene.name = EAppUtils.getString(
                                    parser.getAttributeResourceValue(null, "name", -1));
                            scene.image = parser.getAttributeValue(null, "icon");
                            int sceneId = parser.getAttributeIntValue(null, "id", 1);
                            scene.backColor = sceneId;
                            // Combines the room id with the per-room XML id: room 33 with id 2
                            // gives 33 * 65536 + 2 = 2162690. backColor reuses the same XML id.
                            scene.sceneId = scene.roomId * 65536 + sceneId;
                            scene.orderInRoom = parser.getAttributeIntValue(null, "order", 0);
                            scene.type = 3;
                            mDBRoomSceneList.add(scene);
                        }

                    }
                    parser.next();
                }
                // Saves every scene in one call only after the whole document is parsed. A parse
                // exception skips both the save and the event, and the finally block closes the
                // parser in either case.
                StorageHelper.updateRoomScene(mDBRoomSceneList);
                EventBus.getDefault().post(new EventRoomListChange());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                parser.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void createDefaultFamily() {
        // Floor 32 is named 1F and gets default scenes, but because createFloor is false the floor
        // record itself is not written. Only rooms 1 to 5 and their scenes are stored, and XML
        // items for room 0 are skipped.
        RoomInfo floorInfo = new RoomInfo(32, EAppUtils
                .getString(R.string.floor_name_1f));
        createFloor(floorInfo, true, false);
    }

}
