/*
 * Lets the user pick a device type from a single-select menu and tick a tip before Done is
 * enabled, then opens either the Wi-Fi gateway setup screen or the general add screen. The tick
 * state is read from and saved to StorageHelper, so it carries over between visits. Location
 * permission is checked when the view is set up and again before leaving. A banner ad reloads on
 * every resume, and an EventBus subscription shows or hides the text view next to it; registering
 * in onCreate is paired with unregistering in onDestroy.
 */
package com.norvidor.ble.fastcon.light.ui.dev;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventADShow;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.FnBannerAdUtil;
import com.norvidor.ble.fastcon.light.util.SPConstant;
import com.norvidor.ble.fastcon.light.view.ClickTextView;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DevAddPreActivity extends ETitleActivity {
    private ClickTextView mBtDone;
    private MyAdapter mAdapter;
    /**
     * Menu labels for the adapter; initData fills it with only the light type entry.
     */
    private List<String> mMenu;
    private RecyclerView mRvMenu;
    private TextView mTvTips;
    private TextView mTvAddTip;
    private ImageView mIvAddTip;

    private TextView tv_will_like;
    private LinearLayout adpContainer;
    private ConstraintLayout ad_root;
    private AlertDialog dialog;
    /**
     * Creates a new banner helper on each call, bound to adpContainer and the device-add ad slot.
     */
    private void showBannerAd() {
        new FnBannerAdUtil(this, adpContainer, SPConstant.AD_DEV_ADD).showBannerAd();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets onEvent receive EventADShow; it is undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initData() {
        mMenu = new ArrayList<>();
        mMenu.add(getString(R.string.dev_type_light));
    }

    @Subscribe
    public void onEvent(EventADShow adShow) {
        // Reads the static flag on EventADShow rather than a field of the event object. INVISIBLE
        // keeps the view's space in the layout.
        if (EventADShow.isShow) {
            tv_will_like.setVisibility(View.VISIBLE);
        } else {
            tv_will_like.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, the banner is requested again each time the screen
        // returns to the foreground.
        showBannerAd();
    }

    @Override
    protected void initView() {
        setTitle(R.string.device_add_device);
        tv_will_like = findViewById(R.id.tv_will_like);

        mTvTips = findViewById(R.id.tv_tips);
        mBtDone = findViewById(R.id.bt_done);
        mRvMenu = findViewById(R.id.rv_menu);
        mTvAddTip = findViewById(R.id.tv_add_tip);
        mIvAddTip = findViewById(R.id.iv_add_tip);
        adpContainer = findViewById(R.id.adpContainer);
        mAdapter = new MyAdapter(mMenu);
        mRvMenu.setLayoutManager(new LinearLayoutManager(this));
        mRvMenu.setAdapter(mAdapter);
        // Restores the saved tick state. setCheckBoxState also writes the same value back to
        // storage.
        setCheckBoxState(StorageHelper.readDevAddCheckBox());

        // The result is not used here; the Done handler checks permission again and stops if it is
        // missing.
        BLEControlHelper.getInstance().checkLocationPerm();

        ad_root = findViewById(R.id.ad_root);

        // The listener is attached only if the layout contains the view.
        if (tv_will_like != null) {
            tv_will_like.setOnClickListener(view -> {
                String[] arrays = {"长期关闭", "本次关闭"};
                dialog = new AlertDialog.Builder(this).setTitle("请选择")
                        .setSingleChoiceItems(arrays, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                // Either choice hides the whole ad area for now. Only index 0,
                                // which is also preselected, additionally calls doAdIsShow with
                                // true.
                                ad_root.setVisibility(View.GONE);
                                if (which == 0) {
                                    FnBannerAdUtil.doAdIsShow(getApplicationContext(), true);

                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog and leaves the ad area as it was.
                                dialog.dismiss();// 将对话框自动关闭
                            }
                        }).create();
                dialog.show();
            });

        }

    }

    @Override
    protected void setListener() {
        mTvTips.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Done's enabled flag serves as the tick value, since setCheckBoxState always sets
                // the two together, so a tap flips it.
                boolean state = mBtDone.isEnabled();
                setCheckBoxState(!state);
            }
        });
        mBtDone.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Without location permission the tap does nothing and the screen stays open.
                if (!BLEControlHelper.getInstance().checkLocationPerm()) {
                    return;
                }
                // Selection index 5 is the gateway position and leads to Wi-Fi setup; any other
                // index opens DevAddActivity. The constructor preselects position 0, so a
                // selection exists here.
                if (mAdapter.getSelectionIndex().get(0) == 5) {
                    EActivityStartHelper.build(mActivity, DevConfigWifiActivity.class).navigation();
                } else {
                    EActivityStartHelper.build(mActivity, DevAddActivity.class).navigation();
                }
                finish();
            }
        });
        mAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int viewType) {
                // Each position picks an add-step text and illustration. Position 2 reuses the
                // light text but has its own image.
                switch (position) {
                    case 0:
                        mTvAddTip.setText(R.string.device_add_step_light);
                        mIvAddTip.setImageResource(R.mipmap.icon_add_2);
                        break;
                    case 1:
                        mTvAddTip.setText(R.string.device_add_step_panel);
                        mIvAddTip.setImageResource(R.mipmap.icon_add_panel);
                        break;
                    case 2:
                        mTvAddTip.setText(R.string.device_add_step_light);
                        mIvAddTip.setImageResource(R.mipmap.icon_add_curtain);
                        break;
                    case 3:
                        mTvAddTip.setText(R.string.device_add_step_sensor);
                        mIvAddTip.setImageResource(R.mipmap.icon_add_sensor);
                        break;
                    case 4:
                        mTvAddTip.setText(R.string.device_add_step_fan);
                        mIvAddTip.setImageResource(R.mipmap.icon_add_ir);
                        break;
                    case 5:
                        mTvAddTip.setText(R.string.device_add_step_gateway);
                        mIvAddTip.setImageResource(R.mipmap.icon_add_gateway);
                        break;
                    case 6:
                        mTvAddTip.setText(R.string.device_add_step_universal);
                        mIvAddTip.setImageResource(R.mipmap.icon_add_universe);
                        break;
                }
            }
        });
    }

    /**
     * Sets the tip's icon and colour and Done's enabled state from one flag, then saves the flag,
     * so the view and storage stay in step.
     */
    private void setCheckBoxState(boolean state) {
        if (state) {
            mTvTips.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.icon_selected, 0, 0, 0);
            mTvTips.setTextColor(getColor(R.color.theme_normal));
            mBtDone.setEnabled(true);
        } else {
            mTvTips.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.icon_select_nor, 0, 0, 0);
            mTvTips.setTextColor(getColor(R.color.text_gray));
            mBtDone.setEnabled(false);
        }
        StorageHelper.setDevAddCheckBox(state);
    }

    @Override
    protected int provideLayout() {
        return R.layout.activity_add_dev_pre;
    }

    class MyAdapter extends EBaseRecyclerAdapter<String> {
        /**
         * Returns the label of the first selected row; single-select mode keeps at most one.
         */
        public String getSelectedMode() {
            return getSelection().get(0);
        }

        public MyAdapter(List<String> data) {
            super(data, R.layout.item_common_menu);
            // Single-select with auto-select means tapping a row replaces the current selection,
            // and preselecting position 0 starts with a selection already made.
            setAutoSelect(true);
            setSingleSelectMode(true);
            selectPosition(0);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.setText(R.id.tv_name, getItem(position));
            // The selected row gets the theme text colour on a white background; other rows get
            // gray text and a background colour of 0.
            holder.setTextColorRes(R.id.tv_name, isSelected(position) ? R.color.theme_normal : R.color.text_music_gray);
            holder.setBackgroundColor(R.id.tv_name, isSelected(position) ? getColor(R.color.white) : 0);
        }
    }
}
