/*
 * Shows the timers stored in one light and lets the user add or delete them. Every BLE call runs
 * on FULL_TASK_EXECUTOR and its result is applied on the UI thread, so mTimerList, the adapter's
 * backing list, is only changed there. onResume triggers a read, and each add or delete ends with
 * another read, so rows come from the light's answer rather than from a local edit.
 */
package com.norvidor.ble.fastcon.light.ui.dev;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.bean.BLETimerInfo;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Timers kept in one light: read from the light, added and removed over BLE. The list is read
 * again after each change, so it always shows what the light holds.
 */
public class DevTimerListActivity extends ETitleActivity {
    public static final String FLAG_DATA = "FLAG_DATA";

    private DeviceInfo mDevInfo;
    private RecyclerView mRvContent;
    private TextView mTvEmpty;
    private MyAdapter mAdapter;
    private List<BLETimerInfo> mTimerList = new ArrayList<>();

    @Override
    protected void initData() {
        // Every BLE call below uses mDevInfo.addr, so this extra must be present.
        mDevInfo = getIntent().getParcelableExtra(FLAG_DATA);
    }

    @Override
    protected void initView() {
        setTitle(R.string.device_timer);
        mRvContent = findViewById(R.id.rv_content);
        mTvEmpty = findViewById(R.id.tv_empty);
        mAdapter = new MyAdapter();
        mRvContent.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvContent.setAdapter(mAdapter);
    }

    @Override
    protected void setListener() {
        setRightOnClickListener(R.string.device_timer_add, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showAddDialog();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first show and on each return to the screen.
        refreshTimers();
    }

    /** Reads the timers from the light off the UI thread. */
    private void refreshTimers() {
        EBaseApplication.FULL_TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Called on the executor thread; a null result is taken as no answer from the
                // light.
                final List<BLETimerInfo> list = BLSBleLight.queryTimer(mDevInfo.addr);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On null the previous list is kept rather than cleared, and only a toast
                        // reports the failure.
                        if (list == null) {
                            EToastUtils.show(getString(R.string.device_timer_no_answer));
                        } else {
                            mTimerList.clear();
                            mTimerList.addAll(list);
                        }
                        // The empty label follows whatever list remains, including the old one
                        // after a failed read.
                        mAdapter.notifyDataSetChanged();
                        mTvEmpty.setVisibility(mTimerList.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    private void showAddDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_dev_timer_add, null);
        final TimePicker tpTime = view.findViewById(R.id.tp_time);
        final RadioButton rbOn = view.findViewById(R.id.rb_on);
        final CheckBox cbRepeat = view.findViewById(R.id.cb_repeat);
        // The picker shows 24-hour time; getHour and getMinute below need API level 23 or higher.
        tpTime.setIs24HourView(true);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.device_timer_add)
                .setView(view)
                .setPositiveButton(R.string.common_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BLETimerInfo timer = new BLETimerInfo();
                        timer.hour = tpTime.getHour();
                        timer.minute = tpTime.getMinute();
                        timer.pwr = rbOn.isChecked();
                        // Repeat is all or nothing: checked stores EVERY_DAY, unchecked stores 0,
                        // which the list shows as a one-time timer.
                        timer.week = cbRepeat.isChecked() ? BLETimerInfo.EVERY_DAY : 0;
                        runTimerOp(timer, true);
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /** Adds or removes a timer, then reads the list again; a refusal is told by a toast. */
    private void runTimerOp(final BLETimerInfo timer, final boolean add) {
        EBaseApplication.FULL_TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Delete names the timer by the index the light reported in the last query, so it
                // must be a timer taken from mTimerList.
                final boolean ok = add ? BLSBleLight.addTimer(mDevInfo.addr, timer)
                        : BLSBleLight.deleteTimer(mDevInfo.addr, timer.index);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed delete reuses the no-answer message; only a failed add has its
                        // own text.
                        if (!ok) {
                            EToastUtils.show(getString(add ? R.string.device_timer_add_fail : R.string.device_timer_no_answer));
                        }
                        // The list is read again even after a failure, so it shows what the light
                        // actually kept.
                        refreshTimers();
                    }
                });
            }
        });
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_dev_timer_list;
    }

    /**
     * Backed by mTimerList itself, so refreshTimers only has to notify it.
     */
    class MyAdapter extends EBaseRecyclerAdapter<BLETimerInfo> {

        public MyAdapter() {
            super(mTimerList, R.layout.item_dev_timer);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            final BLETimerInfo timer = getItem(position);
            // Pads both fields to two digits, so 7 and 5 show as 07:05.
            holder.setText(R.id.tv_time, String.format("%02d:%02d", timer.hour, timer.minute));
            // Any non-zero week, not only EVERY_DAY, is labelled every day.
            holder.setText(R.id.tv_action, getString(timer.pwr ? R.string.device_timer_turn_on : R.string.device_timer_turn_off)
                    + " · " + getString(timer.week == 0 ? R.string.device_timer_once : R.string.device_timer_every_day));
            // The listener is set on every bind so it captures this row's timer; the delete waits
            // for the user to confirm.
            holder.get(R.id.tv_del).setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    EAlertUtils.showSimpleCancelDialog(getString(R.string.device_timer_delete_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runTimerOp(timer, false);
                        }
                    });
                }
            });
        }
    }
}
