/*
 * Lets the user set how long a share lasts and stores it through StorageHelper as
 * "day,hour,minute" text, or as an empty string for no limit; MeShareDevActivity reads that value
 * for its time label. The visibility of mTvTipShareTime doubles as the on/off state: visible means
 * a limit is being set and the pickers are shown. initView loads the stored value into the wheels,
 * and setListener toggles the mode and saves.
 */
package com.norvidor.ble.fastcon.light.ui.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.ClickTextView;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.shawnlin.numberpicker.NumberPicker;

public class MeShareDevTimeActivity extends ETitleActivity {

    /******************* 分享时间 *******************/
    private LinearLayout mLlName;
    private ImageView    mIvPwr;
    /******************* 滚轮控制器 *******************/
    private NumberPicker mWheelDay;
    private NumberPicker mWheelHour;
    private NumberPicker mWheelMin;
    private ClickTextView mTvSave;
    private TextView      mTvTipShareTime;
    private RelativeLayout mRlSelector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_share_time);
        initView();
    }

    protected int provideLayout() {
        return R.layout.activity_me_share_time;
    }

    protected void initView() {
        mLlName = findViewById(R.id.ll_name);
        mIvPwr = findViewById(R.id.iv_pwr);
        mWheelDay = findViewById(R.id.wheel_day);
        mWheelHour = findViewById(R.id.wheel_hour);
        mWheelMin = findViewById(R.id.wheel_min);
        mTvSave = findViewById(R.id.tv_save);
        mTvTipShareTime = findViewById(R.id.tv_tip_share_time);
        mRlSelector = findViewById(R.id.rl_selector);

        // Hours run 0–23, minutes 0–59 and days 0–30. Before storage is read, the wheels show 0
        // days, 1 hour, 0 minutes.
        mWheelHour.setMaxValue(23);
        mWheelHour.setMinValue(0);
        mWheelHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mWheelHour.setValue(1);

        mWheelMin.setMaxValue(59);
        mWheelMin.setMinValue(0);
        mWheelMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mWheelMin.setValue(0);

        mWheelDay.setMaxValue(30);
        mWheelDay.setMinValue(0);
        mWheelDay.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mWheelDay.setValue(0);

        String time = StorageHelper.readShareTime();

        // An empty stored time means no limit, shown with the switch-on icon and the pickers
        // hidden. Otherwise the pickers appear and are loaded, so "3,12,0" sets 3 days, 12 hours
        // and 0 minutes. A value without three parts, or with a non-number, keeps the defaults.
        if (TextUtils.isEmpty(time)) {
            mIvPwr.setImageResource(R.mipmap.icon_switch_on);
            mTvTipShareTime.setVisibility(View.GONE);
            mRlSelector.setVisibility(View.GONE);
        } else {
            mIvPwr.setImageResource(R.mipmap.icon_switch_off);
            mTvTipShareTime.setVisibility(View.VISIBLE);
            mRlSelector.setVisibility(View.VISIBLE);

            String[] t = time.split(",");
            if (t.length == 3) {
                try {
                    int day = Integer.parseInt(t[0]);
                    int hour = Integer.parseInt(t[1]);
                    int min = Integer.parseInt(t[2]);
                    mWheelDay.setValue(day);
                    mWheelHour.setValue(hour);
                    mWheelMin.setValue(min);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void setListener() {
        // Tapping the row only flips between the two modes on screen; nothing is stored until
        // Save.
        mLlName.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mTvTipShareTime.getVisibility() == View.VISIBLE) {
                    mIvPwr.setImageResource(R.mipmap.icon_switch_on);
                    mTvTipShareTime.setVisibility(View.GONE);
                    mRlSelector.setVisibility(View.GONE);
                } else {
                    mIvPwr.setImageResource(R.mipmap.icon_switch_off);
                    mTvTipShareTime.setVisibility(View.VISIBLE);
                    mRlSelector.setVisibility(View.VISIBLE);
                }
            }
        });

        mTvSave.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // With the pickers shown, an all-zero choice is rejected with a toast and the
                // screen stays open; otherwise, for example, 0 days, 1 hour, 15 minutes is saved
                // as "0,1,15". With the pickers hidden, an empty string is saved, which
                // MeShareDevActivity shows as forever.
                if (mTvTipShareTime.getVisibility() == View.VISIBLE) {
                    int day = mWheelDay.getValue();
                    int hour = mWheelHour.getValue();
                    int min = mWheelMin.getValue();
                    if (day == 0 && hour == 0 && min == 0) {
                        EToastUtils.show(getString(R.string.toast_share_time_0));
                    } else {
                        StorageHelper.saveShareTime(String.format("%d,%d,%d", day, hour, min));
                        back();
                    }
               } else {
                   StorageHelper.saveShareTime("");
                    back();
                }
            }
        });
    }

    @Override
    protected void initData() {
    }
}
