/*
 * Lets the user switch, dim, tint and set the colour temperature of one light or a set of lights
 * over BLE, and keeps the last values in StorageHelper for the next visit. initData reads the
 * intent to pick single mode (mDevInfo set) or batch mode (mDevList, optionally replaced by the
 * room's devices), and in batch mode parseTypeByFunc folds all device types into one mLightType
 * plus capability flags. initView reads those flags and the classic colour list, then calls
 * refreshView, whose initViewByType shows only the panels that type supports. Every handler first
 * updates the shared fields mBrightnessValue, mCWValue and mRgb and then calls doControlDev, which
 * either copies them into mDevInfo for controlLightSingle or encodes them through getCmd for a
 * batch or group send. EventBus events for device, group and ad changes rerun refreshView or
 * toggle views.
 */
package com.norvidor.ble.fastcon.light.ui.dev;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.util.EConvertUtils;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.db.data.DeviceInfo;
import com.norvidor.ble.fastcon.light.db.data.FixedGroupInfo;
import com.norvidor.ble.fastcon.light.db.data.RoomInfo;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.NewFixedGroupHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventADShow;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventDevChange;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventGroupChange;
import com.norvidor.ble.fastcon.light.ui.group.GroupDetailActivity;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.FnBannerAdUtil;
import com.norvidor.ble.fastcon.light.util.SPConstant;
import com.norvidor.ble.fastcon.light.view.ClickTextView;
import com.norvidor.ble.fastcon.light.view.OnSingleClick100Listener;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseRecyclerAdapter;
import com.norvidor.ble.fastcon.light.view.recyclerview.adapter.EBaseViewHolder;
import com.norvidor.ble.fastcon.light.view.ringcolorview.RingColorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设备操控
 */
public class DevCtrlActivity extends ETitleActivity {

    /**
     * Intent extra keys read in initData. A missing FLAG_DEVICE puts the screen in batch mode,
     * where FLAG_ROOM_ID picks the device source and FLAG_BATCH_DEV_LIST supplies the list used
     * for batch ids and fixed groups.
     */
    public static final String FLAG_DEVICE = "FLAG_DEVICE";
    public static final String FLAG_BATCH_DEV_LIST = "FLAG_BATCH_DEV_LIST";
    public static final String FLAG_ROOM_ID = "FLAG_ROOM_ID";

    /**
     * 是否是控制群组
     */
    public static final String FLAG_IS_GROUP_CONTROL = "FLAG_IS_GROUP_CONTROL";
    /**
     * Only read in batch mode. When true, initData swaps mDevList for the room's device list, and
     * every send goes through controlLightGroupWithRemote keyed by mRoomId instead of
     * controlLightBatch over the list.
     */
    private boolean mIsGroupControl = false;
    /**
     * 控制类型
     */
    public static final int CTRL_TYPE_COLOR = 1;
    /**
     * Values for the type argument of doControlDev and getCmd. In the compose RGB tab doControlDev
     * remaps COLOR, PWR_ONLY and PWR_AND_LIGHTNESS to their RGB_ counterparts 7, 5 and 6 before
     * anything is built or sent.
     */
    public static final int CTRL_TYPE_CW = 2;
    public static final int CTRL_TYPE_PWR_AND_LIGHTNESS = 3;
    public static final int CTRL_TYPE_PWR_ONLY = 4;
    public static final int CTRL_TYPE_RGB_PWR_ONLY = 5;
    public static final int CTRL_TYPE_RGB_PWR_AND_LIGHTNESS = 6;
    public static final int CTRL_TYPE_RGB_COLOR = 7;
    /**
     * Sent by the shared on and off texts. In single mode it sets both pwr and rgbPwr on the
     * device; in batch mode getCmd builds it with generateLightAllCommandWithState for either
     * state.
     */
    public static final int CTRL_TYPE_PWR_BOTH = 8;

    /**
     * Types 9 to 13 come from the W/C+W and special-light buttons. getCmd has no case for them, so
     * in batch mode they yield its zero-length default array; in single mode the type goes to
     * controlLightSingle unchanged.
     */
    public static final int CTRL_TYPE_COLD = 9;
    public static final int CTRL_TYPE_WARM = 10;
    public static final int CTRL_TYPE_COLD_WARM = 11;

    public static final int CTRL_TYPE_NI_ON = 12;
    public static final int CTRL_TYPE_NI_OFF = 13;

    /**
     * Colour temperature shown by the seek bar text, in hundreds of kelvin (2700 K to 6500 K).
     */
    public static final int CW_MAX = 65;
    public static final int CW_MIN = 27;
    /**
     * Example of the label formula ceil(27 + progress / 255 * 38) * 100: progress 0 gives 2700,
     * 255 gives 6500, and 128 gives ceil(46.07) = 47, shown as 4700.
     */
    public static final int CW_RATE = 100;

    private RelativeLayout mRlRgb;
    private SeekBar mSkLightness;
    private TextView mTvTabRgb;
    private TextView mTvTabCw;
    private RelativeLayout mRlMode;
    private RelativeLayout mRlTimer;
    private ClickTextView mTvOff;
    private TextView mTvCold;
    private RelativeLayout mLlCompose;
    private RelativeLayout mRlBottomOnOff;
    private ClickTextView mTvNiOn;
    private LinearLayout mLlTab;
    private RelativeLayout mLlCw;
    private ImageView mIvMin;
    private ImageView mIvPlus;
    private TextView mTvLightness;
    private TextView mTvCw;
    private ImageView mIvMinCw;
    private ImageView mIvPlusCw;
    private SeekBar mSkCw;
    private RelativeLayout mRlNiLight;
    private LinearLayout mLlColors;
    private ClickTextView mTvNiOff;
    private RecyclerView mRvLatest;
    private ImageView mIvBgBulb;
    private ClickTextView mTvOn;
    private TextView mTvClassic;
    private RecyclerView mRvClassic;
    private LinearLayout mLlWCw;
    private TextView mTvWarm;
    private TextView mTvColdWarm;
    private ImageView mIvRotateRight;
    private ImageView mIvRotateLeft;
    private ImageView mIvPwrOn;
    private ImageView mIvPwrOff;
    private RingColorView mCpPanel;
    private TextView mTvLatest;
    private NestedScrollView mScRoot;

    /**
     * Throttle values handed to BLEControlHelper with each send. The 300 one is used only when
     * doControlDev finds isNeedThrottle true; colour sends with remote allowed pass 0 instead.
     */
    private static final int COMMON_THROTTLE = 100;
    private static final int SLOW_CHANGE_THROTTLE = 300;
    /**
     * 设备信息
     */
    private DeviceInfo mDevInfo;

    /**
     * 当前区域下所有设备
     */
    private ArrayList<DeviceInfo> mDevListAllOrInRoom;

    /**
     * 控制的设备列表
     */
    private ArrayList<DeviceInfo> mDevList = new ArrayList<>();
    /**
     * Two five-column palettes. Their click handlers clear each other, so one colour at most is
     * selected across both, and the cached selection index stores latest slots as 0 to 4 and
     * classic slots as 5 to 9.
     */
    private MyAdapter mLatestAdapter;
    private MyAdapter mClassicAdapter;
    /**
     * Classic colours are added once in initData from resources. The latest list is filled in
     * place by StorageHelper.loadRecentColor, and a slot is overwritten whenever the ring changes
     * while that slot is selected.
     */
    private List<Integer> mColorClassicList = new ArrayList<>();
    private List<Integer> mColorLatestList = new ArrayList<>();

    /**
     * Read from the intent with a default of 0. In this class 0 means all stored devices, 253
     * means the passed batch list, ids accepted by NewFixedGroupHelper.isFixGroup are fixed
     * groups, and any other value is a room looked up through StorageHelper.
     */
    private int mRoomId;
    /**
     * Packed colour split with Color.red, green and blue. The start value 255 decodes to red 0,
     * green 0, blue 255, but initView replaces it with the cached colour before any send.
     */
    private int mRgb = 255;
    /**
     * Both flags are only read in isShowTimer and are assigned nowhere else in this class, so they
     * stay true.
     */
    private boolean mIsPhoneBShowTimer = true;
    private boolean mShowTimer = true;

    /**
     * 操控的类型
     */
    private int mLightType = 43956;
    /**
     * 是否都是同类型的
     */
    private boolean mIsAllRgbType = true;
    /**
     * 是否全是make的
     */
    private boolean mIsAllComposeType = true;
    /**
     * 是否都是818
     */
    private boolean mIsAllNIType = true;
    /**
     * 是否都是W/C+W
     */
    private boolean  mIsAllWCWType = true;

    /**
     * Raw brightness sent in commands, equal to getBleLightnessMin() plus the lightness bar
     * progress. Since the bar's max is 127 minus that minimum, the sum stays within 127, the 7
     * bits getCmd keeps with its 0x7f mask.
     */
    private int mBrightnessValue = 5;
    /**
     * Colour temperature value sent to the light, kept as 255 minus the CW bar progress; getCmd
     * sends it together with 255 minus itself.
     */
    private int mCWValue = 0;
    /**
     * One repeating timer at most exists, since newLongPressTimer cancels the old one first. It is
     * stopped by any click on a stepper, rotate or power button, by ACTION_UP in
     * dispatchTouchEvent, and by onPause.
     */
    private volatile Timer mLongPressTimer;
    /**
     * Bar units per displayed percent, max / 100. With a minimum brightness of 1 the max is 126
     * and the step 1.26.
     */
    private float mBrightnessStep = 0f;
    /**
     * Always 2.55, since the CW bar max is fixed at 255; each CW stepper press moves the bar by
     * that many units before rounding.
     */
    private float mCwStep = 0f;
    /**
     * Percentage shown beside the lightness bar, kept between 1 and 100. The steppers change it by
     * one and derive the bar progress from it, not the other way round.
     */
    private int mBrightnessProgress = 0;
    /**
     * In batch mode these start true and parseTypeByFunc clears them when any device lacks the
     * ability; nothing there sets them back to true. In single mode they copy the device's own
     * abilities.
     */
    private boolean mIsCtrlSupportTimer = true;
    private boolean mIsCtrlSupportSlowChange = true;
    /**
     * Cache for getBleLightnessMin; -1 marks it as not computed yet, and any value of 0 or below
     * is computed again on the next call.
     */
    private int mMinBrightness = -1;
    /**
     * When false, refreshView hides the light mode entry.
     */
    private boolean mIsSupportScene = true;
    /**
     * Runs the ring's colour changes one at a time, in the order the ring gives them.
     */
    private final ExecutorService mColorExecutor = Executors.newSingleThreadExecutor();

    /**
     * Shutdown lets ring colour tasks already queued finish but takes no new ones; the unregister
     * pairs with the register call in initData.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mColorExecutor.shutdown();
        EventBus.getDefault().unregister(this);
    }

    /**
     * initView reads fields that initData fills (capability flags, classic colours, device info),
     * so those must be set before this call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();

    }

    /**
     * Stops a running stepper or rotate timer so it does not keep sending commands while the
     * screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        removeLongPressTimer();
    }

    /**
     * Cancelling and then nulling makes repeat calls do nothing and lets newLongPressTimer start
     * from an empty slot.
     */
    private void removeLongPressTimer() {
        if (mLongPressTimer != null) {
            mLongPressTimer.cancel();
            mLongPressTimer = null;
        }
    }

    /**
     * Picks the device set and abilities from the intent and registers with EventBus; onDestroy
     * undoes the registration.
     */
    @Override
    protected void initData() {
        mDevInfo = getIntent().getParcelableExtra(FLAG_DEVICE);
        mDevList = getIntent().getParcelableArrayListExtra(FLAG_BATCH_DEV_LIST);
        mRoomId = getIntent().getIntExtra(FLAG_ROOM_ID, 0);
        mIsGroupControl = getIntent().getBooleanExtra(FLAG_IS_GROUP_CONTROL, false);
        EventBus.getDefault().register(this);
        // No single device means batch mode. mDevListAllOrInRoom is the set used for the minimum
        // brightness and, under group control, the set that is controlled.
        if (mDevInfo == null) {    //批量
            mDevListAllOrInRoom = new ArrayList<>();
            if (mRoomId == 0) {     //全部设备
                StorageHelper.devQueryAll(mDevListAllOrInRoom);
            } else if (mRoomId != 253 && !NewFixedGroupHelper.isFixGroup(mRoomId)) {   //指定区域下的设备
                // Only ordinary room ids reach this branch, since 253 and fixed group ids are
                // excluded; their devices are read from storage.
                StorageHelper.devQueryByRoom(mRoomId, mDevListAllOrInRoom);
            } else {    //批量或固定分组，使用传入的设备列表
                // Here both names point to one list object, so later in-place edits of mDevList
                // also change this list.
                mDevListAllOrInRoom = mDevList;
            }
            // Under group control the controlled list becomes the all-devices or room list;
            // otherwise mDevList stays the passed batch list.
            if (mIsGroupControl) {
                mDevList = mDevListAllOrInRoom;
            }
            parseTypeByFunc();
        } else {
            // isRgb is true for every type except 43049 and 43957. For example a 43957 light whose
            // supportCwSwitch is false ends with mIsSupportScene false, so refreshView hides the
            // mode entry.
            mLightType = mDevInfo.type;
            boolean isRgb = mDevInfo.type != 43049 && mDevInfo.type != 43957;
            mIsSupportScene = mDevInfo.supportCwSwitch() || isRgb;
            mIsCtrlSupportTimer = mDevInfo.supportTimer();
            mIsCtrlSupportSlowChange = mDevInfo.supportColorSwitch();
        }
        ELogUtils.d("jyq_ability", "mIsCtrlSupportTimer: " + mIsCtrlSupportTimer);
        ELogUtils.d("jyq_ability", "mIsCtrlSupportSlowChange: " + mIsCtrlSupportSlowChange);
        // Order matters: positions 0 to 4 here are the classic palette slots, cached as 5 to 9 and
        // restored in initView by subtracting 5.
        mColorClassicList.add(getResources().getColor(R.color.white));
        mColorClassicList.add(getResources().getColor(R.color.color_panel_blue));
        mColorClassicList.add(getResources().getColor(R.color.color_panel_purple));
        mColorClassicList.add(getResources().getColor(R.color.color_panel_brow));
        mColorClassicList.add(getResources().getColor(R.color.color_panel_pink));
    }

    /**
     * All four conditions must hold. Batch mode, where mDevInfo is null, therefore never shows the
     * timer, and when StorageHelper.isPhoneB() is true mIsPhoneBShowTimer also has to be true.
     */
    private boolean isShowTimer() {
        return mShowTimer && (!StorageHelper.isPhoneB() || mIsPhoneBShowTimer) && mIsCtrlSupportTimer && mDevInfo != null;
    }

    /**
     * A new FnBannerAdUtil fills adpContainer on every resume, so showBannerAd runs again each
     * time the screen returns to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        new FnBannerAdUtil(this, adpContainer, SPConstant.AD_BLE_LIGHT).showBannerAd();
    }

    /**
     * Views are looked up first, then the palettes are built, refreshView picks the layout, and
     * finally the seek bars, ring and palette selection are restored from StorageHelper caches.
     */
    @Override
    protected void initView() {
        mSkLightness = findViewById(R.id.sk_lightness);
        mScRoot = findViewById(R.id.sc_root);
        mIvRotateLeft = findViewById(R.id.iv_rotate_left);
        mIvRotateRight = findViewById(R.id.iv_rotate_right);
        mIvPwrOn = findViewById(R.id.iv_pwr_on);
        mIvPwrOff = findViewById(R.id.iv_pwr_off);
        mIvMin = findViewById(R.id.iv_min);
        mIvPlus = findViewById(R.id.iv_plus);
        mRlRgb = findViewById(R.id.rl_rgb);
        mIvBgBulb = findViewById(R.id.iv_bg_bulb);
        mLlCw = findViewById(R.id.ll_cw);
        mIvMinCw = findViewById(R.id.iv_min_cw);
        mIvPlusCw = findViewById(R.id.iv_plus_cw);
        mSkCw = findViewById(R.id.sk_cw);
        mLlColors = findViewById(R.id.ll_colors);
        mTvLightness = findViewById(R.id.tv_lightness);
        mTvCw = findViewById(R.id.tv_cw);
        mCpPanel = findViewById(R.id.cp_panel);
        mLlTab = findViewById(R.id.ll_tab);
        mTvTabRgb = findViewById(R.id.tv_tab_rgb);
        mTvTabCw = findViewById(R.id.tv_tab_cw);
        mLlCompose = findViewById(R.id.ll_compose);
        mRlBottomOnOff = findViewById(R.id.rl_light);
        mTvOn = findViewById(R.id.tv_on);
        mTvOff = findViewById(R.id.tv_off);
        //模式和定时
        mRlMode = findViewById(R.id.rl_mode);
        mRlTimer = findViewById(R.id.rl_timer);
        //特殊灯光:
        mRlNiLight = findViewById(R.id.rl_ni_light);
        mTvNiOn = findViewById(R.id.tv_ni_on);
        mTvNiOff = findViewById(R.id.tv_ni_off);
        //W/C+W
        mLlWCw = findViewById(R.id.ll_w_cw);
        mTvCold = findViewById(R.id.tv_cold);
        mTvColdWarm = findViewById(R.id.tv_cold_warm);
        mTvWarm = findViewById(R.id.tv_warm);
        mRvLatest = findViewById(R.id.rv_latest);
        mTvClassic = findViewById(R.id.tv_classic);
        mTvLatest = findViewById(R.id.tv_latest);
        mRvClassic = findViewById(R.id.rv_classic);

        adpContainer = findViewById(R.id.adpContainer);

        // While a finger is on the ring, the scroll view is told not to take the gesture, so a
        // drag turns the ring instead of scrolling; up or cancel hands it back. Returning false
        // leaves the event to the ring itself.
        mCpPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:            // 手指离开屏幕
                    case MotionEvent.ACTION_CANCEL:        // 事件被拦截
                        mScRoot.requestDisallowInterceptTouchEvent(false);
                        break;

                    default:
                        // 通知父控件不要干扰
                        mScRoot.requestDisallowInterceptTouchEvent(true);
                        break;
                }
                return false;
            }
        });
        // Reads the flag set in initData, so the ring only uses slow change when the device, or
        // every device in the batch, supports it.
        mCpPanel.setSlowChange(mIsCtrlSupportSlowChange);
        //经典
        mClassicAdapter = new MyAdapter(mColorClassicList);
        mRvClassic.setLayoutManager(new GridLayoutManager(EAppUtils.getApp(), 5));
        mRvClassic.setAdapter(mClassicAdapter);
        //最新
        mLatestAdapter = new MyAdapter(mColorLatestList);
        mRvLatest.setLayoutManager(new GridLayoutManager(EAppUtils.getApp(), 5));
        mRvLatest.setAdapter(mLatestAdapter);
        // Fills mColorLatestList in place, after the adapter was given that same list.
        StorageHelper.loadRecentColor(mColorLatestList);
        // Starts the classic palette with nothing selected; a cached selection is applied further
        // down.
        mClassicAdapter.clearColor();
        mClassicAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int id) {
                // Selecting sends the colour at once; clearing the other palette keeps one
                // selection across both, and position + 5 marks a classic slot in the cache, so
                // slot 2 is stored as 7.
                mClassicAdapter.selectColor(position);
                mLatestAdapter.clearColor();
                StorageHelper.cacheColorSelection(position + 5);
            }
        });
        mLatestAdapter.setOnItemClickListener(new EBaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onClick(int position, int id) {
                // Latest slots are cached as their raw position 0 to 4.
                mLatestAdapter.selectColor(position);
                mClassicAdapter.clearColor();
                StorageHelper.cacheColorSelection(position);
            }
        });
        // refreshView decides the layout and mComposeLightTag before the seek bars and palettes
        // are restored below.
        refreshView();

        // The bar covers only values above the minimum brightness. Example: a minimum of 10 gives
        // a max of 117, and progress p sends 10 + p.
        mSkLightness.setMax(127 - getBleLightnessMin());
        mBrightnessStep = mSkLightness.getMax() / 100f;
        // Converts the cached raw brightness to bar units, clamped at 0 when the cache is below
        // the minimum.
        int lightnessSub = Math.max(0, StorageHelper.getCachedLightness() - getBleLightnessMin());
        mSkLightness.setProgress(lightnessSub);
        // Example with minimum 1: cached 64 gives progress 63, and ceil(63 * 100 / 126) = 50, so
        // 50 %. The Math.max keeps the label at 1 % even at progress 0.
        mBrightnessProgress = (int) Math.max(1, Math.ceil(lightnessSub * 100f / mSkLightness.getMax()));
        mTvLightness.setText(getString(R.string.fmt_seekbar_lightness, mBrightnessProgress));
        mBrightnessValue = StorageHelper.getCachedLightness();

        // The bar runs opposite to the sent value: progress = 255 minus the cached temperature. A
        // cached 200 gives progress 55 and the label ceil(27 + 55 / 255 * 38) = ceil(35.2) = 36,
        // shown as 3600.
        mSkCw.setMax(255);
        mCwStep = mSkCw.getMax() / 100f;
        mCWValue = StorageHelper.getCachedColorTemp();
        int cwSub = Math.max(0, 255 - mCWValue);
        mSkCw.setProgress(cwSub);
        mTvCw.setText(getString(R.string.fmt_seekbar_cw, (int) Math.ceil(CW_MIN + cwSub * 1f / 255 * (CW_MAX - CW_MIN)) * CW_RATE));
        // Restores the ring angle cached by onAngle.
        mCpPanel.setAngle(StorageHelper.getCachedAngle(), false);
        mRgb = StorageHelper.getCachedColor();
        // A cached colour of -1 only marks classic slot 0 as selected; selectPosition sends
        // nothing, unlike selectColor.
        if (mRgb == -1) {
            mClassicAdapter.selectPosition(0);
        }
        // Decoding of the cached index: 1 to 4 reselect that latest slot, 5 to 9 reselect classic
        // slot index - 5, and 0 or 10 and above reselect nothing.
        int index = StorageHelper.getCachedColorSelection();
        if (index > 0) {
            if (index < 5) {
                mLatestAdapter.selectPosition(index);
            } else if (index < 10) {
                mClassicAdapter.selectPosition(index - 5);
            }
        }

        initAdv();
    }

    /**
     * Holds two int resource ids, one for a label and one for an icon.
     */
    static class SettingBean{
        public SettingBean(int name, int icon) {
            this.name = name;
            this.icon = icon;
        }

        public int name;
        public int icon;
    }

    /**
     * tv_will_like is checked for null before use. Its click opens a two-item single-choice
     * dialog; either choice hides ad_root, and item 0 also calls FnBannerAdUtil.doAdIsShow with
     * true. The dialog field is assigned before show so both listeners can dismiss it.
     */
    private void initAdv() {
        ad_root = findViewById(R.id.ad_root);
        //去广告
        if (tv_will_like!=null){
            tv_will_like.setOnClickListener(v -> {
                final String[] items = {"长期关闭", "本次关闭"};
                dialog = new AlertDialog.Builder(this).setTitle("请选择").
                        setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                ad_root.setVisibility(View.GONE);
                                if (which == 0) {
                                    FnBannerAdUtil.doAdIsShow(getApplicationContext(), true);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog.show();

            });
        }


    }

    /**
     * 灯光组合点击
     *
     * @param tag
     */
    private void changeComposeLightTag(int tag) {
        // A negative tag leaves compose mode: tabs and the shared on/off row hidden, background
        // cleared, and the lightness bar left as it is. mComposeLightTag then routes doControlDev
        // and getCmd to the non-compose commands and caches.
        if (tag < 0) {
            mLlCompose.setBackgroundColor(0);
            mRlBottomOnOff.setVisibility(View.GONE);
            mLlTab.setVisibility(View.GONE);
            mComposeLightTag = tag;
            return;
        }
        // Tag 0 is the RGB tab and tag 1 the colour temperature tab; each keeps its own cached
        // brightness, so switching tabs reloads mBrightnessValue before the bar is redrawn. Any
        // other tag keeps the current mBrightnessValue.
        mRlBottomOnOff.setVisibility(View.VISIBLE);
        mLlTab.setVisibility(View.VISIBLE);
        mComposeLightTag = tag;
        switch (tag) {
            case 0:
                mTvTabRgb.setSelected(true);
                mTvTabCw.setSelected(false);
                mRlRgb.setVisibility(View.VISIBLE);
                mLlColors.setVisibility(View.VISIBLE);
                mLlCw.setVisibility(View.GONE);
                mTvCw.setVisibility(View.GONE);
                mIvBgBulb.setVisibility(View.GONE);
                mBrightnessValue = StorageHelper.getCachedRgbLightness();

                break;
            case 1:
                mTvTabRgb.setSelected(false);
                mTvTabCw.setSelected(true);
                mRlRgb.setVisibility(View.GONE);
                mLlColors.setVisibility(View.GONE);
                mLlCw.setVisibility(View.VISIBLE);
                mTvCw.setVisibility(View.VISIBLE);
                mIvBgBulb.setVisibility(View.VISIBLE);
                mBrightnessValue = StorageHelper.getCachedLightness();
                break;
            default:
                break;
        }
        // Same conversion as in initView; e.g. minimum 1 and cached 127 give progress 126 and 100
        // %.
        int lightnessSub = Math.max(0, mBrightnessValue - getBleLightnessMin());
        mSkLightness.setProgress(lightnessSub);
        mBrightnessProgress = (int) Math.max(1, Math.ceil(lightnessSub * 100f / mSkLightness.getMax()));
        mTvLightness.setText(getString(R.string.fmt_seekbar_lightness, mBrightnessProgress));
    }

    /**
     * -1 outside compose mode, 0 for the RGB tab and 1 for the colour temperature tab; only
     * changeComposeLightTag assigns it.
     */
    private int mComposeLightTag = -1;

    /**
     * Runs from initView and again after device or group change events. The timer and mode rows
     * are only ever hidden here, not shown again.
     */
    private void refreshView() {
        if (!isShowTimer()) {
            mRlTimer.setVisibility(View.GONE);
        }
        if (!mIsSupportScene) {
            mRlMode.setVisibility(View.GONE);
        }
        // Single device: the type is read again so a device change event can switch the layout.
        if (mDevInfo != null) {        //单个设备
            setTitle(mDevInfo.name);
            mLightType = mDevInfo.type;
            setRightImgOnClickListener(R.mipmap.icon_title_detail, new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
                    EActivityStartHelper.build(mActivity, DevDetailActivity.class)
                            .withParcelable("FLAG_DATA", mDevInfo)
                            .navigation();
                }
            });

        } else {    //批量,设置名称
            if (mRoomId == 253) {           //批量控制
                setTitle(getString(R.string.device_batch_ctrl));
            } else if (NewFixedGroupHelper.isFixGroup(mRoomId)) {       //固定分组
                setTitle(getString(R.string.device_group_control));
                setRightImgOnClickListener(R.mipmap.icon_title_detail, new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View view) {
                        // The group is queried at click time, so the detail screen gets the stored
                        // group as it is then.
                        FixedGroupInfo groupInfo = StorageHelper.groupQueryById(mRoomId);
                        EActivityStartHelper.build(mActivity, GroupDetailActivity.class)
                                .withParcelable("FLAG_DATA", groupInfo)
                                .navigation();
                    }
                });
            } else {    //常规区域
                // Title fallback: with group control, room 0 or a room without a name shows the
                // generic room text; without group control the batch text is used whatever the
                // room name.
                RoomInfo room = StorageHelper.roomQueryById(mActivity, mRoomId);
                String name = null;
                if (room != null) {
                    name = room.getName();
                }
                if (mIsGroupControl) {
                    if (mRoomId == 0 || TextUtils.isEmpty(name)) {
                        name = getString(R.string.device_room_control);
                    }
                } else {
                    name = getString(R.string.device_batch_ctrl);
                }
                setTitle(name);
            }
            // Rerun here so membership changes posted by EventGroupChange update mLightType and
            // the abilities.
            parseTypeByFunc();
        }
        initViewByType(mLightType);

    }

    /**
     * 根据设备功能解析操控类型
     */
    private int parseTypeByFunc() {
        // The four flags start true and each device clears the ones its type rules out; the
        // isExist flags record which abilities appear at all. With an empty mDevList all four stay
        // true and the compose check wins, giving 43709.
        mIsAllRgbType = true;
        mIsAllComposeType = true;
        mIsAllNIType = true;
        mIsAllWCWType = true;
        boolean isExistRGB = false;
        boolean isExistNi = false;
        boolean isExistNiCw = false;
        boolean isExistCW = false;
        boolean isExistCompose = false;
        boolean isSupportScene = false;
        // Abilities combine differently: one device without timer or slow change turns that off
        // for all, while one device with scene or CW switch support turns scenes on.
        for (DeviceInfo devInfo : mDevList) {
            if (!devInfo.supportTimer()) {
                mIsCtrlSupportTimer = false;
            }
            if (!devInfo.supportColorSwitch()) {
                mIsCtrlSupportSlowChange = false;
            }
            if (devInfo.supportSceneControl() || devInfo.supportCwSwitch()) {
                isSupportScene = true;
            }
            // Per type, the only all-flag left standing is: 43168 keeps mIsAllRgbType, 43709 keeps
            // mIsAllComposeType, 43745 keeps mIsAllWCWType, 43754 and 43759 keep mIsAllNIType, and
            // every other type clears all four.
            switch (devInfo.type) {
                case 43168:
                    mIsAllComposeType = false;
                    mIsAllNIType = false;
                    mIsAllWCWType = false;
                    isExistRGB = true;
                    break;
                case 43169:
                    mIsAllRgbType = false;
                    mIsAllComposeType = false;
                    mIsAllNIType = false;
                    mIsAllWCWType = false;
                    isExistRGB = true;
                    isExistNi = true;
                    break;
                case 43709:
                    mIsAllRgbType = false;
                    mIsAllNIType = false;
                    mIsAllWCWType = false;
                    isExistCompose = true;
                    break;
                case 43745:
                    mIsAllRgbType = false;
                    mIsAllComposeType = false;
                    mIsAllNIType = false;
                    isExistCW = true;
                    break;
                case 43754:
                    mIsAllRgbType = false;
                    mIsAllComposeType = false;
                    mIsAllWCWType = false;
                    isExistNiCw = true;
                    isExistCW = true;
                    break;
                case 43759:
                    mIsAllRgbType = false;
                    mIsAllComposeType = false;
                    mIsAllWCWType = false;
                    isExistNi = true;
                    break;
                case 43956:
                    mIsAllRgbType = false;
                    mIsAllComposeType = false;
                    mIsAllNIType = false;
                    mIsAllWCWType = false;
                    isExistCW = true;
                    isExistRGB = true;
                    isExistNi = true;
                    break;
                case 43957:
                    mIsAllRgbType = false;
                    mIsAllComposeType = false;
                    mIsAllNIType = false;
                    mIsAllWCWType = false;
                    isExistCW = true;
                    break;
                default:
                    mIsAllRgbType = false;
                    mIsAllComposeType = false;
                    mIsAllNIType = false;
                    mIsAllWCWType = false;
                    break;
            }
        }
        // Uniform lists map straight to one type, checked in the order compose, special light,
        // W/C+W. A list of 43759 and 43754 lights becomes 43754 because one 43754 is enough.
        if (mIsAllComposeType) {
            mLightType = 43709;
        } else if (mIsAllNIType) {
            if (isExistNiCw) {
                mLightType = 43754;
            } else {
                mLightType = 43759;
            }
        } else if (mIsAllWCWType) {
            mLightType = 43745;
        } else {
            // Mixed lists start at 43049 and are upgraded by what exists. Examples: 43168 with
            // 43745 has RGB and CW, giving 43956; 43168 with 43759 gives 43169; 43709 with 43745
            // has compose but no RGB, giving 43957; two 43168 lights also land here and give
            // 43168.
            mLightType = 43049;
            if (isExistCompose) {
                if (isExistRGB) {
                    mLightType = 43956;
                } else {
                    mLightType = 43957;
                }
            } else if (isExistCW && isExistRGB && isExistNi) {
                mLightType = 43956;
            } else if (isExistRGB && isExistCW) {
                mLightType = 43956;
            } else if (isExistRGB && isExistNi) {
                mLightType = 43169;
            } else if (isExistRGB) {
                mLightType = 43168;
            } else if (isExistCW) {
                mLightType = 43957;
            }
        }
        // Scenes are on when any device supports them, or when the merged type is neither 43049
        // nor 43957.
        mIsSupportScene = isSupportScene || (mLightType != 43049 && mLightType != 43957);
        // The result is always 0 and both callers ignore it; the work is done through the fields.
        return 0;
    }

    /**
     * 根据设备类型刷新界面
     */
    private void initViewByType(int lightType) {
        // Each case sets the visibility of the bulb image, CW row, palettes, ring, CW label,
        // special-light row and W/C+W row. Every case but 43709 leaves compose mode with tag -1,
        // and a type not listed changes nothing.
        switch (lightType) {
            case 43049:
                mIvBgBulb.setVisibility(View.VISIBLE);
                mLlCw.setVisibility(View.GONE);
                mLlColors.setVisibility(View.GONE);
                mRlRgb.setVisibility(View.GONE);
                mTvCw.setVisibility(View.GONE);
                mRlNiLight.setVisibility(View.GONE);
                mLlWCw.setVisibility(View.GONE);
                changeComposeLightTag(-1);
                break;
            case 43754:
                mLlCw.setVisibility(View.VISIBLE);
                mIvBgBulb.setVisibility(View.VISIBLE);
                mLlColors.setVisibility(View.GONE);
                mRlRgb.setVisibility(View.GONE);
                mTvCw.setVisibility(View.VISIBLE);
                mRlNiLight.setVisibility(View.VISIBLE);
                mLlWCw.setVisibility(View.GONE);
                changeComposeLightTag(-1);
                break;
            // 43168 and 43169 show only the ring and palettes; the special-light row stays hidden
            // for both.
            case 43168:
            case 43169:
                mLlColors.setVisibility(View.VISIBLE);
                mRlRgb.setVisibility(View.VISIBLE);
                mLlCw.setVisibility(View.GONE);
                mIvBgBulb.setVisibility(View.GONE);
                mTvCw.setVisibility(View.GONE);
                mRlNiLight.setVisibility(View.GONE);
                mLlWCw.setVisibility(View.GONE);
                changeComposeLightTag(-1);
                break;
            case 43759:
                mIvBgBulb.setVisibility(View.VISIBLE);
                mLlCw.setVisibility(View.GONE);
                mLlColors.setVisibility(View.GONE);
                mRlRgb.setVisibility(View.GONE);
                mTvCw.setVisibility(View.GONE);
                mRlNiLight.setVisibility(View.VISIBLE);
                mLlWCw.setVisibility(View.GONE);
                changeComposeLightTag(-1);
                break;
            case 43956:
                mLlCw.setVisibility(View.VISIBLE);
                mRlRgb.setVisibility(View.VISIBLE);
                mLlColors.setVisibility(View.VISIBLE);
                mIvBgBulb.setVisibility(View.GONE);
                mTvCw.setVisibility(View.VISIBLE);
                mRlNiLight.setVisibility(View.GONE);
                mLlWCw.setVisibility(View.GONE);
                changeComposeLightTag(-1);
                break;
            case 43957:
                mLlCw.setVisibility(View.VISIBLE);
                mIvBgBulb.setVisibility(View.VISIBLE);
                mLlColors.setVisibility(View.GONE);
                mRlRgb.setVisibility(View.GONE);
                mTvCw.setVisibility(View.VISIBLE);
                mRlNiLight.setVisibility(View.GONE);
                mLlWCw.setVisibility(View.GONE);
                changeComposeLightTag(-1);
                break;
            case 43745:
                mIvBgBulb.setVisibility(View.VISIBLE);
                mLlCw.setVisibility(View.GONE);
                mLlColors.setVisibility(View.GONE);
                mRlRgb.setVisibility(View.GONE);
                mTvCw.setVisibility(View.GONE);
                mRlNiLight.setVisibility(View.GONE);
                mLlWCw.setVisibility(View.VISIBLE);
                changeComposeLightTag(-1);
                break;
            // The compose layout relies on changeComposeLightTag(0) to set the ring, palettes and
            // CW rows for the RGB tab.
            case 43709:
                //默认
                mRlNiLight.setVisibility(View.GONE);
                mLlWCw.setVisibility(View.GONE);
                changeComposeLightTag(0);
                //批量控制时不显示定时
                if (mDevInfo == null){
                    mRlTimer.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Marks only the chosen one of the three W/C+W texts as selected; other types leave the
     * selection unchanged.
     */
    private void changeWCWTag(int type) {
        switch (type) {
            case CTRL_TYPE_COLD:
                mTvCold.setSelected(true);
                mTvWarm.setSelected(false);
                mTvColdWarm.setSelected(false);
                break;
            case CTRL_TYPE_WARM:
                mTvCold.setSelected(false);
                mTvWarm.setSelected(true);
                mTvColdWarm.setSelected(false);
                break;
            case CTRL_TYPE_COLD_WARM:
                mTvCold.setSelected(false);
                mTvWarm.setSelected(false);
                mTvColdWarm.setSelected(true);
                break;
            default:
                break;
        }
    }


    /**
     * Each handler below first updates the shared state fields, then sends through doControlDev
     * with allowRemote true, except the ring, which passes its marking flag.
     */
    @Override
    protected void setListener() {
        // The selection is updated right after sending, whatever the send outcome.
        mTvCold.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                doControlDev(true, CTRL_TYPE_COLD);
                changeWCWTag(CTRL_TYPE_COLD);

            }
        });
        mTvWarm.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                doControlDev(true, CTRL_TYPE_WARM);
                changeWCWTag(CTRL_TYPE_WARM);
            }
        });
        mTvColdWarm.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                doControlDev(true, CTRL_TYPE_COLD_WARM);
                changeWCWTag(CTRL_TYPE_COLD_WARM);
            }
        });
        // Both special-light buttons pass pwr true; only the type tells on from off.
        mTvNiOn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                doControlDev(true, CTRL_TYPE_NI_ON);
            }
        });
        mTvNiOff.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                doControlDev(true, CTRL_TYPE_NI_OFF);
            }
        });
        //统一开关:
        mTvOn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                doControlDev(true, CTRL_TYPE_PWR_BOTH);
            }
        });
        mTvOff.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                doControlDev(false, CTRL_TYPE_PWR_BOTH);
            }
        });
        //灯光模式
        mRlMode.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Batch mode omits FLAG_DATA; both paths pass the merged type, room id and
                // mDevList.
                if (mDevInfo == null) {
                    EActivityStartHelper.build(mActivity, DevModeActivity.class)
                            .withInt("FLAG_TYPE", mLightType)
                            .withInt("FLAG_ROOM_ID", mRoomId)
                            .withParcelableArrayList("FLAG_BATCH", mDevList)
                            .navigation();
                } else {
                    EActivityStartHelper.build(mActivity, DevModeActivity.class)
                            .withParcelable("FLAG_DATA", mDevInfo)
                            .withInt("FLAG_TYPE", mLightType)
                            .withInt("FLAG_ROOM_ID", mRoomId)
                            .withParcelableArrayList("FLAG_BATCH", mDevList)
                            .navigation();
                }
            }
        });
        //定时器
        mRlTimer.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // The timer screen opens only when checkLocationPerm returns true. It receives
                // mDevInfo, and the row is hidden in batch mode by isShowTimer.
                if (BLEControlHelper.getInstance().checkLocationPerm()) {
                    EActivityStartHelper.build(mActivity, DevTimerListActivity.class)
                            .withParcelable("FLAG_DATA", mDevInfo)
                            .navigation();
                }
            }
        });
        //RGB
        mTvTabRgb.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                changeComposeLightTag(0);
            }
        });
        //色温
        mTvTabCw.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                changeComposeLightTag(1);

            }
        });


        // colorChanged hands its work to mColorExecutor, so the slot update, mRgb and the send run
        // on that single thread in the order the ring reports colours. Adapter refreshes are
        // posted back to the UI thread, where views must be changed.
        mCpPanel.setOnMultiChangeListener(new RingColorView.OnMultiChangeListener() {

            @Override
            public void colorChanged(final int color, boolean marking) {
                mColorExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // While a latest slot is selected, the ring edits that slot and saves the
                        // list, so the palette holds the most recent ring colour.
                        int index = mLatestAdapter.getSelectedIndex();
                        if (index >= 0) {
                            mColorLatestList.set(index, color);
                            StorageHelper.saveRecentColor(mColorLatestList);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLatestAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                        // mRgb is set before controlColor because getCmd and doControlDev read the
                        // colour from this field, not from the argument.
                        mRgb = color;
                        controlColor(marking);
                    }
                });

            }

            // Cached so initView can put the ring back at the same angle next time.
            @Override
            public void onAngle(float angle) {
                StorageHelper.cacheAngle(angle);
            }
        });


        // In the compose RGB tab doControlDev turns this PWR_ONLY into RGB_PWR_ONLY. Power-only
        // sends are also excluded from the 300 throttle.
        mIvPwrOn.setOnClickListener(new OnSingleClick100Listener() {
            @Override
            public void doOnClick(View view) {
                doControlDev(true, CTRL_TYPE_PWR_ONLY);
                removeLongPressTimer();
            }
        });
        mIvPwrOff.setOnClickListener(new OnSingleClick100Listener() {
            @Override
            public void doOnClick(View view) {
                doControlDev(false, CTRL_TYPE_PWR_ONLY);
                removeLongPressTimer();
            }
        });
        // Each click turns the ring by one degree; false and true pick the direction as the ring
        // defines it.
        mIvRotateRight.setOnClickListener(new OnSingleClick100Listener() {
            @Override
            public void doOnClick(View view) {
                mCpPanel.rotateOneDegree(false);
                removeLongPressTimer();
            }
        });
        mIvRotateLeft.setOnClickListener(new OnSingleClick100Listener() {
            @Override
            public void doOnClick(View view) {
                mCpPanel.rotateOneDegree(true);
                removeLongPressTimer();
            }
        });
        // Steps the percentage, not the raw value. Example with minimum 1 (max 126, step 1.26): 50
        // % becomes 49 %, progress round(61.74) = 62, and mBrightnessValue 63. The guard stops at
        // progress 1, so these buttons never take the bar below 1.
        mIvMin.setOnClickListener(new OnSingleClick100Listener() {
            @Override
            public void doOnClick(View view) {
                removeLongPressTimer();
                if (mSkLightness.getProgress() > 1) {
                    mBrightnessProgress--;
                    mSkLightness.setProgress(Math.max(1, Math.round(mBrightnessProgress * mBrightnessStep)));
                    mTvLightness.setText(getString(R.string.fmt_seekbar_lightness, Math.max(1, mBrightnessProgress)));
                    // The lightness bar listener ignores changes not made by the user, so the raw
                    // value must be computed here after setProgress.
                    mBrightnessValue = getBleLightnessMin() + mSkLightness.getProgress();
                    doControlDev(true, CTRL_TYPE_PWR_AND_LIGHTNESS);
                }
            }
        });
        // Example with minimum 1: 50 % becomes 51 %, progress round(64.26) = 64, mBrightnessValue
        // 65. Both the percent and the progress are capped.
        mIvPlus.setOnClickListener(new OnSingleClick100Listener() {
            @Override
            public void doOnClick(View view) {
                removeLongPressTimer();
                if (mSkLightness.getProgress() < mSkLightness.getMax()) {
                    mBrightnessProgress = Math.min(100, mBrightnessProgress + 1);
                    mSkLightness.setProgress(Math.min(mSkLightness.getMax(), Math.round(mBrightnessProgress * mBrightnessStep)));
                    mTvLightness.setText(getString(R.string.fmt_seekbar_lightness, mBrightnessProgress));
                    mBrightnessValue = getBleLightnessMin() + mSkLightness.getProgress();
                    doControlDev(true, CTRL_TYPE_PWR_AND_LIGHTNESS);
                }
            }
        });
        // Moves the bar by 2.55 units, e.g. 100 becomes round(97.45) = 97. setProgress fires the
        // CW listener, which updates mCWValue (here to 158) before doControlDev reads it.
        mIvMinCw.setOnClickListener(new OnSingleClick100Listener() {
            @Override
            public void doOnClick(View view) {
                removeLongPressTimer();
                if (mSkCw.getProgress() > 0) {
                    mSkCw.setProgress(Math.max(0, Math.round(mSkCw.getProgress() - mCwStep)));
                    doControlDev(true, CTRL_TYPE_CW);
                }
            }
        });
        // Mirrors the minus button: 100 becomes round(102.55) = 103 and mCWValue 152, capped at
        // 255.
        mIvPlusCw.setOnClickListener(new OnSingleClick100Listener() {
            @Override
            public void doOnClick(View view) {
                removeLongPressTimer();
                if (mSkCw.getProgress() < mSkCw.getMax()) {
                    mSkCw.setProgress(Math.min(mSkCw.getMax(), Math.round(mSkCw.getProgress() + mCwStep)));
                    doControlDev(true, CTRL_TYPE_CW);
                }
            }
        });
        // Only user drags change mBrightnessValue, so programmatic setProgress calls must set it
        // themselves. Example with minimum 1: progress 63 gives a raw 64 and 50 %.
        mSkLightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mBrightnessValue = getBleLightnessMin() + progress;
                    mBrightnessProgress = (int) Math.max(1, Math.ceil(progress * 100f / mSkLightness.getMax()));
                    mTvLightness.setText(getString(R.string.fmt_seekbar_lightness, mBrightnessProgress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Sends once when the finger lifts, not for every step of the drag.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                doControlDev(true, CTRL_TYPE_PWR_AND_LIGHTNESS);
            }
        });
        // Unlike the lightness bar this listener also reacts to programmatic changes, which the CW
        // steppers rely on.
        mSkCw.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mCWValue = 255 - progress;
                mTvCw.setText(getString(R.string.fmt_seekbar_cw, (int) Math.ceil(CW_MIN + progress * 1f / 255 * (CW_MAX - CW_MIN)) * CW_RATE));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // A drag sends one CW command on release.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                doControlDev(true, CTRL_TYPE_CW);
            }
        });
        setLongClickListener();
    }

    /**
     * Each long press starts a repeating task with 0 ms delay and a 300 ms period. The tasks run
     * on the Timer thread, so every step is posted to the UI thread before touching views.
     * Returning true consumes the long press, so the click handler does not fire on release.
     */
    private void setLongClickListener() {
        mIvRotateRight.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                newLongPressTimer();
                mLongPressTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCpPanel.rotateOneDegree(false);
                            }
                        });

                    }
                }, 0, 300);
                return true;
            }
        });
        mIvRotateLeft.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                newLongPressTimer();
                mLongPressTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCpPanel.rotateOneDegree(true);
                            }
                        });

                    }
                }, 0, 300);
                return true;
            }
        });
        mIvMin.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                newLongPressTimer();
                mLongPressTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same step as a single minus click, repeated every 300 ms until
                                // the finger lifts or progress reaches 1, each step sending a
                                // command.
                                if (mSkLightness.getProgress() > 1) {
                                    mBrightnessProgress--;
                                    mSkLightness.setProgress(Math.max(1, Math.round(mBrightnessProgress * mBrightnessStep)));
                                    mTvLightness.setText(getString(R.string.fmt_seekbar_lightness, mBrightnessProgress));
                                    mBrightnessValue = getBleLightnessMin() + mSkLightness.getProgress();
                                    doControlDev(true, CTRL_TYPE_PWR_AND_LIGHTNESS);
                                }
                            }
                        });

                    }
                }, 0, 300);
                return true;
            }
        });
        mIvPlus.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                newLongPressTimer();
                mLongPressTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Repeats the plus step every 300 ms until release or the bar
                                // reaches its max.
                                if (mSkLightness.getProgress() < mSkLightness.getMax()) {
                                    mBrightnessProgress = Math.min(100, mBrightnessProgress + 1);
                                    mSkLightness.setProgress(Math.min(mSkLightness.getMax(), Math.round(mBrightnessProgress * mBrightnessStep)));
                                    mTvLightness.setText(getString(R.string.fmt_seekbar_lightness, mBrightnessProgress));
                                    mBrightnessValue = getBleLightnessMin() + mSkLightness.getProgress();
                                    doControlDev(true, CTRL_TYPE_PWR_AND_LIGHTNESS);
                                }
                            }
                        });

                    }
                }, 0, 300);
                return true;
            }
        });
        mIvMinCw.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                newLongPressTimer();
                mLongPressTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Repeats the 2.55-unit step down until release or progress 0; the
                                // CW listener keeps mCWValue in step.
                                if (mSkCw.getProgress() > 0) {
                                    mSkCw.setProgress(Math.max(0, Math.round(mSkCw.getProgress() - mCwStep)));
                                    doControlDev(true, CTRL_TYPE_CW);
                                }
                            }
                        });

                    }
                }, 0, 300);
                return true;
            }
        });
        mIvPlusCw.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                newLongPressTimer();
                mLongPressTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Repeats the 2.55-unit step up until release or progress 255.
                                if (mSkCw.getProgress() < mSkCw.getMax()) {
                                    mSkCw.setProgress(Math.min(mSkCw.getMax(), Math.round(mSkCw.getProgress() + mCwStep)));
                                    doControlDev(true, CTRL_TYPE_CW);
                                }
                            }
                        });

                    }
                }, 0, 300);
                return true;
            }
        });
    }

    /**
     * Cancels any running timer first, so two held buttons never repeat at once.
     */
    private void newLongPressTimer() {
        removeLongPressTimer();
        mLongPressTimer = new Timer();
    }

    /**
     * 手指抬起时停止长按定时器
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checked here, before any child view sees the event, so the timer stops even when the
        // finger slides off the button it pressed.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            ELogUtils.d("jyq_touch", "onTouchEvent.ACTION_UP");
            removeLongPressTimer();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Single mode takes the device's own minimum. Batch mode takes the largest minimum of
     * mDevListAllOrInRoom, never below 1, so one bar position is valid for all; e.g. minima 3 and
     * 8 give 8. The value is kept after the first positive result.
     */
    private int getBleLightnessMin() {
        if (mMinBrightness <= 0) {
            if (mDevInfo != null) {
                mMinBrightness = mDevInfo.minBrightness();
            } else {
                int minBrightness = 1;
                for (DeviceInfo devInfo : mDevListAllOrInRoom) {
                    minBrightness = Math.max(minBrightness, devInfo.minBrightness());
                }
                mMinBrightness = minBrightness;
            }
        }
        ELogUtils.w("jyq_min_lightness", ":" + mMinBrightness);
        return mMinBrightness;
    }

    /**
     * @param pwr        true开 或 false为关
     * @param type       指令类型 : 对应上面的常量
     * @param isBatch    是否生成批量指令
     */
    public byte[] getCmd(boolean pwr, int type, boolean isBatch) {
        // Encodes the current fields into a command byte array for batch and group sends; the
        // single-device path does not call it. Every call also caches lightness, colour
        // temperature and colour.
        int lightness = mBrightnessValue;
        int colorTemp = mCWValue;
        int b = Color.blue(mRgb);
        int r = Color.red(mRgb);
        int g = Color.green(mRgb);
        byte[] bytes = new byte[0];
        switch (type) {
            // Only the power-only and power-plus-lightness cases use isBatch; the compose,
            // all-on/off, colour and CW cases build the same bytes either way.
            case CTRL_TYPE_PWR_ONLY:    //开关
                if (isBatch) {   //批量指令
                    bytes = EConvertUtils.hexStr2Bytes(BLSBleLight.generateBatchLightCommandWithState(pwr));
                } else {    //单设备指令
                    bytes = EConvertUtils.hexStr2Bytes(BLSBleLight.generateLightCommandWithState(pwr));
                }
                break;
            case CTRL_TYPE_RGB_PWR_ONLY:    //组合色
                bytes = EConvertUtils.hexStr2Bytes(BLSBleLight.generateComposeCommandWithState(pwr));
                break;
            case CTRL_TYPE_RGB_PWR_AND_LIGHTNESS:    //组合色+开关+亮度
                bytes = EConvertUtils.hexStr2Bytes(BLSBleLight.generateComposeCommandWithState(pwr, lightness));
                break;
            case CTRL_TYPE_RGB_COLOR:    //组合色颜色
                bytes = EConvertUtils.hexStr2Bytes(BLSBleLight.generateComposeCommandWithState(r, g, b));
                break;
            case CTRL_TYPE_PWR_BOTH:    //都开或都关
                if (pwr) {  //都开
                    bytes = EConvertUtils.hexStr2Bytes(BLSBleLight.generateLightAllCommandWithState(true));
                } else {    //都关
                    bytes = EConvertUtils.hexStr2Bytes(BLSBleLight.generateLightAllCommandWithState(false));
                }
                break;
            case CTRL_TYPE_COLOR:   //颜色
                // Equal channels (white, grey or black) take the white path. Byte 0 holds the
                // power bit 0x80 plus 7 bits of lightness, e.g. on with lightness 64 gives 0xC0.
                if (b == r && r == g) { //白光
                    bytes = new byte[6];
                    bytes[0] = (byte) ((pwr ? 0x80 : 0x00) + (lightness & 0x7f));
                    // Only an all-43168 set sends white as full RGB; any other set uses zero RGB
                    // with 0x7F in bytes 4 and 5.
                    if (mLightType == 43168 && mIsAllRgbType) {
                        bytes[1] = (byte) 0xFF;
                        bytes[2] = (byte) 0xFF;
                        bytes[3] = (byte) 0xFF;
                        bytes[4] = (byte) 0x00;
                        bytes[5] = (byte) 0x00;
                    } else {
                        bytes[1] = 0x00;
                        bytes[2] = 0x00;
                        bytes[3] = 0x00;
                        bytes[4] = 0x7F;
                        bytes[5] = 0x7F;
                    }
                } else {
                    bytes = new byte[6];
                    bytes[0] = (byte) ((pwr ? 0x80 : 0x00) + (lightness & 0x7f));
                    // Channel order in the frame is blue, red, green.
                    bytes[1] = (byte) b;
                    bytes[2] = (byte) r;
                    bytes[3] = (byte) g;
                    bytes[4] = (byte) 0x00;
                    bytes[5] = (byte) 0x00;
                }
                // 按比例缩放，使三色之和为 0xff
                int bb = bytes[1] & 0xff;
                int rr = bytes[2] & 0xff;
                int gg = bytes[3] & 0xff;
                // Example: red 255, green 128, blue 0 sum to 383, k is about 0.666, giving red 169
                // and green 85 after truncation, 254 in all. Full white RGB becomes 85 each. When
                // all three are 0, k is infinite, 0 * k is NaN, and the byte cast gives 0, so zero
                // bytes stay zero.
                float k = 0xff / (float) (bb + rr + gg);
                bytes[1] = (byte) (bb * k);
                bytes[2] = (byte) (rr * k);
                bytes[3] = (byte) (gg * k);
                break;
            case CTRL_TYPE_CW:  //色温
                // Sends colorTemp and 255 - colorTemp together, so the two always sum to 255;
                // isBatch is ignored.
                bytes = EConvertUtils.hexStr2Bytes(BLSBleLight.generateLightCommandWithState(pwr, lightness, colorTemp, 255 - colorTemp));
                break;
            case CTRL_TYPE_PWR_AND_LIGHTNESS: //开关+亮度
                if (isBatch) {   //批量
                    bytes = EConvertUtils.hexStr2Bytes(BLSBleLight.generateBatchLightCommandWithState(pwr, lightness));
                } else {
                    bytes = EConvertUtils.hexStr2Bytes(BLSBleLight.generateLightCommandWithState(pwr, lightness));
                }
                break;
            default:
                break;
        }
        // Tag 0 caches to the RGB lightness; tags -1 and 1 share the other cache.
        if (mComposeLightTag == 0) {
            StorageHelper.cacheRgbLightness(lightness);
        } else {
            StorageHelper.cacheLightness(lightness);
        }
        StorageHelper.cacheColorTemp(colorTemp);
        StorageHelper.cacheColor(r, g, b);
        return bytes;
    }

    /**
     * Only single mode reacts: the new device replaces mDevInfo and refreshView rebuilds title and
     * layout. A null event device or batch mode leaves everything as is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventDevChange event) {
        //只有单个设备才会更新
        if (event != null) {
            if (event.mDevInfo != null && mDevInfo != null) {
                mDevInfo = event.mDevInfo;
                refreshView();
            }

        }
    }

    /**
     * Reads the static EventADShow.isShow rather than a field of the event. INVISIBLE keeps the
     * view's space, unlike GONE. No thread mode is given, so EventBus delivers on the posting
     * thread.
     */
    @Subscribe
    public void onEvent(EventADShow event) {
        if (EventADShow.isShow) {
            tv_will_like.setVisibility(View.VISIBLE);
        } else {
            tv_will_like.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces the contents of mDevList in place; under group control that list is also
     * mDevListAllOrInRoom. refreshView then merges the types again, while an already cached
     * mMinBrightness is kept.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventGroupChange event) {
        if (event != null && event.mGroupInfo != null) {
            mDevList.clear();
            mDevList.addAll(NewFixedGroupHelper.getContainDevList(event.mGroupInfo));
            refreshView();
        }
    }

    private void controlColor(boolean allowRemote) {
        // This argument reaches doControlDev as allowRemote. The ring passes its marking flag and
        // palette taps pass true. False sends with remote control off and, when slow change is
        // supported, the 300 throttle.
        doControlDev(true, CTRL_TYPE_COLOR, allowRemote);
    }

    /**
     * Default path with allowRemote true, so the 300 throttle cannot apply.
     */
    private void doControlDev(boolean pwr, int type) {
        doControlDev(pwr, type, true);
    }

    /**
     * 灯光控制的方法
     *
     * @param pwr        开或关
     * @param type       指令类型 （开关、亮度、色温）
     * @param allowRemote 为false时本次控制不走远程
     */
    private void doControlDev(boolean pwr, int type, boolean allowRemote) {
        // Example: a ring drag with marking false on a slow-change set gives 300; marking true, or
        // a device without slow change, gives 100. isNeedThrottle reads the type before the
        // compose remap.
        boolean isNeedThrottle = !allowRemote && mIsCtrlSupportSlowChange && type != CTRL_TYPE_PWR_ONLY;
        ELogUtils.d("jyq_ability", "##----> doControlDev isNeedThrottle: " + isNeedThrottle);
        ELogUtils.d("jyq_new_batch", "##----> groupId: " + mRoomId);

        // The remap happens before both paths, so controlLightSingle and getCmd see the compose
        // type. CW and all other types pass through unchanged.
        if (mComposeLightTag == 0) {
            switch (type) {
                case CTRL_TYPE_CW:
                    break;
                case CTRL_TYPE_COLOR:
                    type = CTRL_TYPE_RGB_COLOR;
                    break;
                case CTRL_TYPE_PWR_AND_LIGHTNESS:
                    type = CTRL_TYPE_RGB_PWR_AND_LIGHTNESS;
                    break;
                case CTRL_TYPE_PWR_ONLY:
                    type = CTRL_TYPE_RGB_PWR_ONLY;
                    break;
            }
        }
        //单个控制
        if (mDevInfo != null) {
            // The current state is written into mDevInfo because controlLightSingle gets the
            // device object, not a byte array.
            mDevInfo.r = Color.red(mRgb);
            mDevInfo.g = Color.green(mRgb);
            mDevInfo.b = Color.blue(mRgb);
            mDevInfo.w = mCWValue;
            // The shared on/off updates both power fields; otherwise the RGB tab writes the rgb
            // fields and every other case writes the main ones. Brightness is cached by tab the
            // same way getCmd does.
            if (type == CTRL_TYPE_PWR_BOTH) {
                mDevInfo.pwr = pwr ? 1 : 0;
                mDevInfo.rgbPwr = pwr ? 1 : 0;
            } else if (mComposeLightTag == 0) {
                StorageHelper.cacheRgbLightness(mBrightnessValue);
                mDevInfo.rgbLightness = mBrightnessValue;
                mDevInfo.rgbPwr = pwr ? 1 : 0;
            } else {
                StorageHelper.cacheLightness(mBrightnessValue);
                mDevInfo.lightness = mBrightnessValue;
                mDevInfo.pwr = pwr ? 1 : 0;
            }
            StorageHelper.cacheColor(mDevInfo.r, mDevInfo.g, mDevInfo.b);
            StorageHelper.cacheColorTemp(mDevInfo.w);
            // setNeedRemoteCtrl is a static switch on BLSBleLight, turned off only around this one
            // call and turned back on right after.
            if (!allowRemote) {
                BLSBleLight.setNeedRemoteCtrl(false);
                BLEControlHelper.getInstance().controlLightSingle(mDevInfo, type, isNeedThrottle ? SLOW_CHANGE_THROTTLE : COMMON_THROTTLE);
                BLSBleLight.setNeedRemoteCtrl(true);
            } else {
                // isNeedThrottle is always false here because allowRemote is true. So every type
                // gets 100 except CTRL_TYPE_COLOR, which gets 0. The check sees the type after the
                // compose remap, so RGB_COLOR gets 100.
                BLEControlHelper.getInstance().controlLightSingle(mDevInfo, type, isNeedThrottle ? SLOW_CHANGE_THROTTLE : CTRL_TYPE_COLOR != type ? COMMON_THROTTLE : 0);
            }
        } else if (!allowRemote) {    //批量，不走远程
            BLSBleLight.setNeedRemoteCtrl(false);
            // Group sends go by room id with a non-batch command; batch sends go to the listed
            // devices with a batch command.
            if (mIsGroupControl) {  //家居组控制
                BLEControlHelper.getInstance().controlLightGroupWithRemote(mRoomId, getCmd(pwr, type, false), isNeedThrottle ? SLOW_CHANGE_THROTTLE : COMMON_THROTTLE);
            } else {
                BLEControlHelper.getInstance().controlLightBatch(mDevList, getCmd(pwr, type, true), isNeedThrottle ? SLOW_CHANGE_THROTTLE : COMMON_THROTTLE);
            }
            BLSBleLight.setNeedRemoteCtrl(true);
        } else {    //批量
            // Same routing with remote allowed: colour sends pass throttle 0 and every other type
            // 100. After the remap, RGB_COLOR gets 100.
            if (mIsGroupControl) {  //家居组控制
                BLEControlHelper.getInstance().controlLightGroupWithRemote(mRoomId, getCmd(pwr, type, false), isNeedThrottle ? SLOW_CHANGE_THROTTLE : CTRL_TYPE_COLOR != type ? COMMON_THROTTLE : 0);
            } else {
                BLEControlHelper.getInstance().controlLightBatch(mDevList, getCmd(pwr, type, true), isNeedThrottle ? SLOW_CHANGE_THROTTLE : CTRL_TYPE_COLOR != type ? COMMON_THROTTLE : 0);
            }
        }
    }

    /**
     * Layout resource for this screen; every findViewById in initView expects its ids.
     */
    @Override
    protected int provideLayout() {
        return R.layout.activity_dev_ctrl;
    }

    /**
     * Palette adapter in single-select mode; one instance backs the classic list, another the
     * latest list.
     */
    class MyAdapter extends EBaseRecyclerAdapter<Integer> {

        public MyAdapter(List<Integer> data) {
            super(data, R.layout.item_color_circle);
            setSingleSelectMode(true);
        }

        @Override
        public void onBindViewHolder(EBaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Each item is a packed colour; the inner circle's shape background is tinted with it,
            // and the outer ring shows only for the selected slot.
            int color = getItem(position);
            View tvInner = holder.get(R.id.tv_inner);
            View tvOuter = holder.get(R.id.tv_outer);
            GradientDrawable grad = (GradientDrawable) tvInner.getBackground();
            grad.setColor(color);
            if (isSelected(position)) {
                tvOuter.setVisibility(View.VISIBLE);
            } else {
                tvOuter.setVisibility(View.GONE);
            }
        }

        /**
         * Called from the palette click on the UI thread, unlike ring colours, which go through
         * mColorExecutor.
         */
        public void selectColor(int position) {
            selectPosition(position);
            // Sends with allowRemote true, so a plain color command goes with throttle 0.
            mRgb = getItem(position);
            controlColor(true);
        }

        /**
         * With nothing selected, getSelectedIndex returns -1, so ring changes stop overwriting a
         * latest slot.
         */
        public void clearColor() {
            selectAll(false);
        }

        /**
         * Returns the first selected index, or -1 when the selection is null or empty.
         */
        public int getSelectedIndex() {
            List<Integer> indexList = getSelectionIndex();
            if (indexList != null && !indexList.isEmpty()) {
                return indexList.get(0);
            }
            return -1;
        }
    }


}
