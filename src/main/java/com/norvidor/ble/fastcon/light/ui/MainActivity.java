/*
 * Hosts the main screen: a bottom tab bar built from an XML resource, and a content frame whose
 * tab fragments are hidden and shown rather than replaced. Each onResume rebuilds the tabs by
 * going from initMenu() to initMenu(list), then to switchFragment and switchMenu. It then swaps
 * the device tab for an empty-list page, or back, depending on whether any device or group exists.
 * EventBus events cause other switches: opening the device page, a family reset that relaunches
 * this activity, and alerts that start a timer polling whether cached alerts have cleared. After a
 * Home press, the next resume sends the user back through SplashActivity.
 */
package com.norvidor.ble.fastcon.light.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.com.broadlink.blelight.BLSBleLight;
import cn.com.broadlink.blelight.helper.BLEFastconHelper;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.MenuBean;
import com.norvidor.ble.fastcon.light.helper.BLEControlHelper;
import com.norvidor.ble.fastcon.light.helper.DataUploadHelper;
import com.norvidor.ble.fastcon.light.helper.PrivacyDialogHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.ui.base.EBaseActivity;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventAlert;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventFamilyChanged;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventGotoDevPage;
import com.norvidor.ble.fastcon.light.ui.eventbus.EventPauseAudioRecord;
import com.norvidor.ble.fastcon.light.ui.fragment.DevFragment;
import com.norvidor.ble.fastcon.light.ui.fragment.EmptyFragment;
import com.norvidor.ble.fastcon.light.ui.fragment.GrooveFragment;
import com.norvidor.ble.fastcon.light.ui.fragment.MeFragment;
import com.norvidor.ble.fastcon.light.ui.fragment.MusicFragment;
import com.norvidor.ble.fastcon.light.ui.fragment.SceneFragment;
import com.norvidor.ble.fastcon.light.util.EAppUtils;
import com.norvidor.ble.fastcon.light.util.ELogUtils;
import com.norvidor.ble.fastcon.light.util.EPermissionUtils;
import com.norvidor.ble.fastcon.light.util.HomeWatcherUtils;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.youth.banner.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends EBaseActivity {
    private DevFragment mCtrlFragment;    //设备控制界面
    private EmptyFragment mEmptyFragment;    //设备列表是空界面

    private MusicFragment mMusicFragment;    //音乐律动界面
    private GrooveFragment mGrooveFragment;    //音乐律动界面
    private SceneFragment mSceneFragment;   // 场景控制界面
    private MeFragment mMeFragment;         //我的界面
    /**
     * The tab fragment now shown. switchFragment hides it before showing the next one, and
     * onResume compares it with mCtrlFragment and mEmptyFragment to choose between the device tab
     * and the empty page.
     */
    private Fragment mCurFragment;

    private LinearLayout mLlMenu;

    /**
     * These tags are compared with the tag attribute of each item read from the app_table XML and
     * with each menu view's tag. TAB_EMPTY is highlighted as TAB_CTRL by switchFragment.
     */
    private static final String TAB_CTRL = "TAB_CTRL";

    private static final String TAB_MUSIC = "TAB_MUSIC";
    private static final String TAB_GROOVE = "TAB_GROOVE";
    private static final String TAB_EMPTY = "TAB_EMPTY";
    private static final String TAB_ME = "TAB_ME";
    private static final String TAB_SCENE = "TAB_SCENE";

    private FrameLayout splashAd;
    private LinearLayout ll_page;

    // 按过HOME键后回到前台时重新走启动页
    private boolean isHome;
    private HomeWatcherUtils mHomeWatcherUtils;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ELogUtils.d("jyq_main", "onCreate");
        // Registers the @Subscribe handlers below with the default bus.
        EventBus.getDefault().register(this);
        // Unless the user has set the ad preference, ad display is turned on, so SplashActivity
        // loads its splash ad on later launches.
        if (!StorageHelper.loadIsUserSetAd() )
        {
            StorageHelper.saveAdShow(true);
        }
        mHomeWatcherUtils = new HomeWatcherUtils(this);
        // Both a short and a long Home press set isHome, which onResume turns into a relaunch of
        // SplashActivity.
        mHomeWatcherUtils.setOnHomePressedListener(new HomeWatcherUtils.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                LogUtils.d("按了HOME键"+isHome);
                isHome = true;
            }

            @Override
            public void onHomeLongPressed() {
                LogUtils.d("长按HOME键");
                isHome = true;
            }
        });

        mHomeWatcherUtils.startWatch();
        // Light status bar icons are only available from API 23 (M) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        initView();

        // The cloud upload starts only once the privacy dialog has been shown, and it runs on its
        // own thread to keep it off the main thread.
        if (PrivacyDialogHelper.isHasShowDialog()) {
            new Thread() {
                public void run() {
                    super.run();
                    DataUploadHelper.getInstance().uploadToCloud();
                }
            }.start();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ELogUtils.d("jyq_main", "onNewIntent");
    }

    private void initView() {
        mLlMenu = findViewById(R.id.ll_menu);
        ll_page = findViewById(R.id.ll_page);
        splashAd = findViewById(R.id.splashAdContainer);
    }


    /**
     * Rebuilds the tab bar from menuList. Each item view carries its tab tag as its view tag,
     * which the click handler and switchMenu read back.
     */
    public void initMenu(List<MenuBean> menuList) {
        mLlMenu.removeAllViews();
        for (MenuBean bean : menuList) {
            View view = LayoutInflater.from(this).inflate(R.layout.item_menu_layout, null);
            ImageView ivMenu = view.findViewById(R.id.iv_me);
            TextView tvMenu = view.findViewById(R.id.tv_me);
            ivMenu.setImageResource(bean.getIcon());
            tvMenu.setText(getString(bean.getText()));
            view.setTag(bean.getTag());
            view.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    // A click on the already selected tab does nothing. Otherwise the device tab
                    // becomes TAB_EMPTY when there are neither devices nor groups.
                    if (!ivMenu.isSelected()) {
                        String tag = String.valueOf(v.getTag());
                        if ((BLEControlHelper.getInstance().getDevList().isEmpty() && StorageHelper.groupQueryAll().isEmpty()) && tag.equals(TAB_CTRL)) {
                            tag = TAB_EMPTY;
                        }
                        switchFragment(tag);
                        // Every tab except the groove tab posts EventPauseAudioRecord, asking for
                        // audio recording to pause when another tab is chosen.
                        if (!tag.equals(TAB_GROOVE)) {
                            EventBus.getDefault().post(new EventPauseAudioRecord());
                        }
                    }
                }
            });
            // A width of 0 with weight 1 gives each tab an equal share of the bar; for example,
            // with four items each gets a quarter.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            param.weight = 1;
            mLlMenu.addView(view, param);
        }
        // On the first build no fragment is shown yet, so the device tab opens; onResume may then
        // swap it for the empty page.
        if (mCurFragment == null) {
            switchFragment(TAB_CTRL);
      }
    }

    /**
     * Selects the icon and label of each item whose tag equals tag and deselects the rest; an
     * unknown tag leaves all of them deselected.
     */
    private void switchMenu(String tag) {
        for (int i = 0; i < mLlMenu.getChildCount(); i++) {
            View childAt = mLlMenu.getChildAt(i);
            ImageView ivMenu = childAt.findViewById(R.id.iv_me);
            TextView tvMenu = childAt.findViewById(R.id.tv_me);
            ivMenu.setSelected(String.valueOf(childAt.getTag()).equals(tag));
            tvMenu.setSelected(String.valueOf(childAt.getTag()).equals(tag));
        }
    }

    /**
     * 切换Fragment
     */

    private void switchFragment(String tag) {
        // Each branch first looks up the fragment by tag in the FragmentManager, so a fragment the
        // system kept across recreation is reused. Only when none exists is a new one created and
        // added. A newly added fragment is visible without show, which is why fragment stays null
        // in that case.
        Fragment fragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (tag.equals(TAB_CTRL)) {
            mCtrlFragment = (DevFragment) fragmentManager.findFragmentByTag(tag);
            fragment = mCtrlFragment;
            if (mCtrlFragment == null) {
                mCtrlFragment = DevFragment.newInstance(null, null);
                ft.add(R.id.fl_content, mCtrlFragment, tag);
            }
        } else if (tag.equals(TAB_SCENE)) {
            mSceneFragment = (SceneFragment) fragmentManager.findFragmentByTag(tag);
            fragment = mSceneFragment;
            if (mSceneFragment == null) {
                mSceneFragment = SceneFragment.newInstance();
                ft.add(R.id.fl_content, mSceneFragment, tag);
            }
        } else if (tag.equals(TAB_MUSIC)) {
            mMusicFragment = (MusicFragment) fragmentManager.findFragmentByTag(tag);
            fragment = mMusicFragment;
            if (mMusicFragment == null) {
                mMusicFragment = MusicFragment.newInstance(null, null);
                ft.add(R.id.fl_content, mMusicFragment, tag);
            }
        } else if (tag.equals(TAB_GROOVE)) {
            mGrooveFragment = (GrooveFragment) fragmentManager.findFragmentByTag(tag);
            fragment = mGrooveFragment;
            if (mGrooveFragment == null) {
                mGrooveFragment = GrooveFragment.newInstance(null, null);
                ft.add(R.id.fl_content, mGrooveFragment, tag);
            }
        } else if (tag.equals(TAB_EMPTY)) {
            mEmptyFragment = (EmptyFragment) fragmentManager.findFragmentByTag(tag);
            fragment = mEmptyFragment;
            if (mEmptyFragment == null) {
                mEmptyFragment = EmptyFragment.newInstance(null, null);
                ft.add(R.id.fl_content, mEmptyFragment, tag);
            }
        } else if (tag.equals(TAB_ME)) {
            mMeFragment = (MeFragment) fragmentManager.findFragmentByTag(tag);
            fragment = mMeFragment;
            if (mMeFragment == null) {
                mMeFragment = MeFragment.newInstance(null, null);
                ft.add(R.id.fl_content, mMeFragment, tag);
            }
        }
        // The old tab is hidden, not removed, so its state and views stay alive for the next
        // switch.
        if (mCurFragment != null) {
            ft.hide(mCurFragment);
        }
        if (fragment != null) {
            ft.show(fragment);
        }
        ft.commit();
        // mCurFragment is taken from the fields, which now hold either the found or the new
        // fragment. Example: going from the device tab to TAB_ME for the first time creates and
        // adds MeFragment, hides DevFragment, and sets mCurFragment to mMeFragment.
        if (tag.equals(TAB_CTRL)) {
            mCurFragment = mCtrlFragment;
        } else if (tag.equals(TAB_MUSIC)) {
            mCurFragment = mMusicFragment;
        } else if (tag.equals(TAB_GROOVE)) {
            mCurFragment = mGrooveFragment;
        } else if (tag.equals(TAB_EMPTY)) {
            mCurFragment = mEmptyFragment;
        } else if (tag.equals(TAB_ME)) {
            mCurFragment = mMeFragment;
        } else if (tag.equals(TAB_SCENE)) {
            mCurFragment = mSceneFragment;
        }
        // The empty page stands in for the device tab, so the device menu item stays highlighted.
        if (tag.equals(TAB_EMPTY)) {
            tag = TAB_CTRL;
        }
        switchMenu(tag);
    }

    /**
     * Reads the tab list from the app_table XML. Each item element gives a string resource for its
     * name, a drawable resource for its icon, and a tag; a missing resource attribute yields -1.
     */
    public void initMenu() {
        List<MenuBean> list = new ArrayList<>();
        try {
            XmlResourceParser xml = getResources().getXml(R.xml.app_table);
            while (xml.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlResourceParser.START_TAG) {
                    if (xml.getName().equals("item")) {
                        MenuBean menuBean = new MenuBean();
                        menuBean.setText(xml.getAttributeResourceValue(null, "name", -1));
                        menuBean.setIcon(xml.getAttributeResourceValue(null, "icon", -1));
                        menuBean.setTag(xml.getAttributeValue(null, "tag"));
                        // The scene tab is left out while devQueryAllNorGateway returns no
                        // devices.
                        if (menuBean.getTag().equals(TAB_SCENE)) {
                            if (StorageHelper.devQueryAllNorGateway().isEmpty()) {
                                // The parser is advanced before continue because continue skips
                                // the next() at the end of the loop; without it the loop would
                                // read the same tag forever.
                                xml.next();
                                continue;
                            }
                        }
                        list.add(menuBean);
                    }
                }
                xml.next();
            }
            xml.close();
            initMenu(list);
            } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a Home press, this activity starts SplashActivity, clears the flag and finishes.
        if(isHome)
        {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            isHome = false;
            finish();
        }
        // The menu is rebuilt on every resume so the scene tab follows the current device list.
        initMenu();
        // These two checks keep the device tab and the empty page in step with whether any device
        // or group exists, switching in either direction.
        if (mCurFragment == mCtrlFragment) {
            if (BLEControlHelper.getInstance().getDevList().isEmpty() && StorageHelper.groupQueryAll().isEmpty()) {
                switchFragment(TAB_EMPTY);
            }
        }
        if (mCurFragment == mEmptyFragment && !(BLEControlHelper.getInstance().getDevList().isEmpty() && StorageHelper.groupQueryAll().isEmpty())) {
            switchFragment(TAB_CTRL);
        }
        if (mCurFragment != null) {
            mCurFragment.onResume();
        }
        // Permissions and the phone key are set up only after the privacy dialog has been shown.
        if (PrivacyDialogHelper.isHasShowDialog()) {
            checkPerm();
        }
        BLEFastconHelper.getInstance().broadcastAppTimeSync();
    }

    private void checkPerm() {
        BLSBleLight.checkPermission();
        BLEControlHelper.getInstance().initPhoneKey();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ELogUtils.d("jyq_main", "onDestroy");
        // Stops the Home watcher started in onCreate.
        mHomeWatcherUtils.stopWatch();
    }


    /**
     * With no threadMode this runs on the posting thread. It opens the empty page or the device
     * tab by the same rule the tab click uses.
     */
    @Subscribe
    public void onEvent(EventGotoDevPage msg) {
        if (BLEControlHelper.getInstance().getDevList().isEmpty() && StorageHelper.groupQueryAll().isEmpty()) {
            switchFragment(TAB_EMPTY);
        } else {
            switchFragment(TAB_CTRL);
        }
    }

    /**
     * A change with no family bean closes every other tracked activity and restarts this one from
     * its own intent, with transition animations turned off both when finishing and when starting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventFamilyChanged msg) {
        ELogUtils.d("jyq_main", "EventFamilyChanged -->");
        if (msg.familyBean == null) {
            for (Activity activity : EAppUtils.getActivityList()) {
                if (!(activity instanceof MainActivity)) {
                    activity.finish();
                }
            }
            Intent mIntent = getIntent();
            overridePendingTransition(0, 0);
            finish();
            overridePendingTransition(0, 0);
            startActivity(mIntent);
        }
    }

    /**
     * The one polling timer shared by all alert events; a new alert cancels the previous timer
     * before starting another.
     */
    private Timer mTimer;

    @Subscribe
    public void onEvent(final EventAlert eventAlert) {
        // Id 0 is the event the timer itself posts, so it is ignored here; otherwise each poll
        // would restart the timer.
        if (eventAlert.id == 0){
            return;
        }
        // Polling runs only while this alert has a cached message; otherwise any running timer is
        // cancelled.
        if( !TextUtils.isEmpty(StorageHelper.getCachedAlertMsg(eventAlert)) ) {
            // 每3秒检查一次缓存的提示是否已解除
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            // The task runs on the Timer's own thread, first at once and then every 3000 ms, and
            // does nothing while the app is in the background.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (EAppUtils.isAppForeground()) {
                        // Each cached alert is removed once its cause has cleared: storage,
                        // microphone or coarse location permission granted, the Bluetooth adapter
                        // enabled, or the location service turned on.
                        if (StorageHelper.isAlertCached(R.string.alert_perm_storage) && EPermissionUtils.isGranted(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            StorageHelper.delCachedAlert(R.string.alert_perm_storage);
                        }
                        if (StorageHelper.isAlertCached(R.string.alert_perm_mic) && EPermissionUtils.isGranted(android.Manifest.permission.RECORD_AUDIO)) {
                            StorageHelper.delCachedAlert(R.string.alert_perm_mic);
                        }
                        if (StorageHelper.isAlertCached(R.string.alert_perm_location) && EPermissionUtils.isGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            StorageHelper.delCachedAlert(R.string.alert_perm_location);
                        }
                        if (StorageHelper.isAlertCached(R.string.alert_ble_close_title) && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            StorageHelper.delCachedAlert(R.string.alert_ble_close_title);
                        }
                        if (StorageHelper.isAlertCached(R.string.alert_location_disabled)
                                && BLEControlHelper.getInstance().isLocServiceEnable(EAppUtils.getApp())) {
                            StorageHelper.delCachedAlert(R.string.alert_location_disabled);
                        }
                        // An id-0 alert is posted after each pass; this handler returns on it at
                        // once.
                        EventBus.getDefault().post(new EventAlert(0, null));
                    }
                }
            }, 0, 3000);
        }else {
            if (mTimer!=null) {
                mTimer.cancel();
            }
        }
    }
}
