/*
 * Scans over BLE, lists lights that are not stored yet, and adds the ticked ones when the button
 * is pressed. mFoundList is the adapter's own data, so the scan callback and addDevices change it
 * on the UI thread and then notify the adapter. Each added light gets the lowest free short
 * address through BLSBleLight.addDevice, is saved through onAddSucc and is queued in mLocQueue.
 * nextLocation opens DevLocationActivity for the head of that queue, and onRestart asks for the
 * next light each time that screen returns. Scanning and the receive service run from initView
 * until onDestroy.
 */
package com.norvidor.ble.fastcon.light.ui.dev;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.interfaces.OnDevScanCallback;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds lights in range that are in no home yet, adds the ticked ones to the current family
 * (short address, home key, default name, room 0, stored) and then asks the room of each added
 * light in DevLocationActivity, one after the other.
 */
public class DevAddActivity extends ETitleActivity {

    private RecyclerView mRvContent;
    private TextView mBtDone;
    private TextView mTvProgress;
    private TextView mTvTip;
    private MyAdapter mAdapter;
    /**
     * Handed to MyAdapter as its data list, so change it only on the UI thread and follow each
     * change with notifyDataSetChanged.
     */
    private List<DeviceInfo> mFoundList = new ArrayList<>();
    /** Added lights whose room is still to be chosen. */
    private List<DeviceInfo> mLocQueue = new ArrayList<>();
    /**
     * Lights added since this screen opened, shown next to the found count.
     */
    private int mAddedCount = 0;

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        setTitle(R.string.device_add_device);
        mRvContent = findViewById(R.id.rv_content);
        mBtDone = findViewById(R.id.bt_done);
        mTvProgress = findViewById(R.id.tv_progress);
        mTvTip = findViewById(R.id.tv_tip);
        mTvTip.setText(R.string.tip_dev_pwr_off_on_when_not_found);
        mBtDone.setText(R.string.device_add_selected);
        mAdapter = new MyAdapter();
        // Tapping a row toggles it, and several rows may be ticked at once.
        mAdapter.setAutoSelect(true);
        mAdapter.setSingleSelectMode(false);
        mRvContent.setLayoutManager(new LinearLayoutManager(this));
        mRvContent.setAdapter(mAdapter);
        refreshProgress();

        // Started here and stopped in onDestroy.
        BLSBleLight.startBleReceiveService();
        BLSBleLight.startScan(new OnDevScanCallback() {
            @Override
            public void onFound(final String did, final int type, int rssi) {
                // Only lights that this family does not hold yet are offered.
                if (!BLEControlHelper.isLight(type) || StorageHelper.devQueryById(did) != null) {
                    return;
                }
                // The list is read and changed only on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The scan reports the same light again and again, so a did that is
                        // already listed is dropped.
                        for (DeviceInfo info : mFoundList) {
                            if (info.did.equals(did)) {
                                return;
                            }
                        }
                        DeviceInfo dev = new DeviceInfo();
                        dev.did = did;
                        dev.mac = EAppUtils.did2Mac(did);
                        dev.type = type;
                        dev.name = BLEControlHelper.genDefaultName(dev);
                        mFoundList.add(dev);
                        mAdapter.notifyDataSetChanged();
                        refreshProgress();
                    }
                });
            }
        });
    }

    @Override
    protected void setListener() {
        mBtDone.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // A copy, so clearing the selection later does not change the list being added.
                List<DeviceInfo> selection = new ArrayList<>(mAdapter.getSelection());
                if (selection.isEmpty()) {
                    EToastUtils.show(getString(R.string.device_add_select_null));
                    return;
                }
                addDevices(selection);
            }
        });
    }

    private void addDevices(List<DeviceInfo> selection) {
        Set<Integer> usedAddr = new HashSet<>();
        // Taken addresses and the next order value come from all stored devices.
        List<DeviceInfo> stored = BLEControlHelper.getInstance().getDevList();
        for (DeviceInfo info : stored) {
            usedAddr.add(info.addr);
        }
        int order = stored.size();
        int addr = 1;
        for (DeviceInfo dev : selection) {
            // Lowest short address not taken in this family.
            while (usedAddr.contains(addr)) {
                addr++;
            }
            // On failure addr is not marked taken, so the next ticked light tries the same
            // address: with stored {1,2,4} and three ticked lights where the first fails, the
            // others get 3 and 5.
            if (!BLSBleLight.addDevice(dev.did, addr)) {
                EToastUtils.show(getString(R.string.device_add_fail, dev.name));
                continue;
            }
            usedAddr.add(addr);
            dev.addr = addr;
            dev.roomId = 0;
            // Added lights follow the stored ones: with 5 stored they get order 5, 6 and so on,
            // with orderInAll one higher.
            dev.order = order++;
            dev.orderInAll = dev.order + 1;
            dev.createTime = System.currentTimeMillis();
            BLEControlHelper.getInstance().onAddSucc(dev);
            // Taken off the list so it cannot be added twice; lights that failed stay listed for
            // another try.
            mFoundList.remove(dev);
            mLocQueue.add(dev);
            mAddedCount++;
        }
        // Clears all ticks so the next press starts from an empty selection.
        mAdapter.selectAll(false);
        mAdapter.notifyDataSetChanged();
        refreshProgress();
        // Opens the room choice for the first added light; does nothing when every add failed.
        nextLocation();
    }

    /** Opens the room choice for the next added light, if any. */
    private void nextLocation() {
        if (mLocQueue.isEmpty()) {
            return;
        }
        // remove(0) takes the head, so each light is asked once, in the order it was added.
        EActivityStartHelper.build(mActivity, DevLocationActivity.class)
                .withParcelable(DevLocationActivity.FLAG_DATA, mLocQueue.remove(0))
                .withString("FLAG_FROM", DevAddActivity.class.getSimpleName())
                .navigation();
    }

    private void refreshProgress() {
        // Shows how many lights are listed and how many have been added.
        mTvProgress.setText(getString(R.string.device_add_found_fmt, mFoundList.size(), mAddedCount));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the room of one light: ask the next one.
        nextLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the scan and the receive service started in initView.
        BLSBleLight.stopScan();
        BLSBleLight.stopBleReceiveServiceDelay();
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_add_dev;
    }

    class MyAdapter extends EBaseRecyclerAdapter<DeviceInfo> {

        public MyAdapter() {
            // Passes mFoundList itself, so mBeans and mFoundList are one list.
            super(mFoundList, R.layout.item_dev_gateway);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            DeviceInfo bean = mBeans.get(position);
            holder.setText(R.id.tv_name, bean.name);
            holder.setImageResource(R.id.iv_type, bean.parseIcon());
            holder.setVisible(R.id.progress_bar, false);
            holder.setText(R.id.tv_pair, null);
            // The mark follows the adapter's selection state for this row.
            holder.setTextViewDrawable(R.id.tv_pair, 0, 0, isSelected(position) ? R.mipmap.icon_selected : R.mipmap.icon_select_nor, 0);
        }
    }
}
