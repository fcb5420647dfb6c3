/*
 * Shows share QR codes for this account's devices and, at the same time, looks for a nearby device
 * over UDP. Each onResume, refresh tap or permission change runs CreateQrImageTask. That task
 * uploads share data through CloudShareHelper, or falls back to ShareDataHelper data. It then
 * renders each string as a bitmap into the banner and starts a 15-minute expiry timer. The chosen
 * permission (mSharePermAdmin) feeds both data sources, and the stored share time, edited in
 * MeShareDevTimeActivity, drives the time label. A device found over UDP is offered in a dialog,
 * and on confirmation its MAC and IP go to UdpShareHelper before ShareSelectLocationActivity
 * opens.
 */
package com.norvidor.ble.fastcon.light.ui.me;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvidor.ble.fastcon.light.EBaseApplication;
import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.helper.CloudShareHelper;
import com.norvidor.ble.fastcon.light.helper.ShareDataHelper;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.norvidor.ble.fastcon.light.share.BeanFoundRes;
import com.norvidor.ble.fastcon.light.share.ShareSelectLocationActivity;
import com.norvidor.ble.fastcon.light.share.UdpShareHelper;
import com.norvidor.ble.fastcon.light.ui.base.ETitleActivity;
import com.norvidor.ble.fastcon.light.ui.scan.encoding.BLQrCodeUtils;
import com.norvidor.ble.fastcon.light.util.EActivityStartHelper;
import com.norvidor.ble.fastcon.light.util.EAlertUtils;
import com.norvidor.ble.fastcon.light.util.EToastUtils;
import com.norvidor.ble.fastcon.light.view.BLListAlert;
import com.norvidor.ble.fastcon.light.view.BLProgressDialog;
import com.norvidor.ble.fastcon.light.view.OnSingleClickListener;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.CircleIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MeShareDevActivity extends ETitleActivity {

    private LinearLayout      mRlContent;
    private TextView          mTvName;
    private TextView          mTvState;
    private LinearLayout      mLlQrBody;
    private TextView          mTvInviteSource;
    private TextView          mTvInviteHint;
    private ImageView         mIvQrcode;
    private TextView          mTvCreateQrcodeFailed;
    private ProgressBar       mPbCreatingQrcode;
    private ImageView         mIvRefresh;
    private TextView          mTvRefresh;
    private TextView          mTvValidTime;
    /**
     * Pending QR expiry timer; it is replaced on each successful render and cancelled in onStop
     * and onDestroy.
     */
    private Timer             mTimer;
    private ImageAdapter      mBannerAdapter;
    private Banner            mBanner;
    /**
     * This is the same list object handed to mBannerAdapter at construction, so onPostExecute
     * refills it with clear/addAll instead of assigning a new list.
     */
    private List<Bitmap>      mQrList = new ArrayList<>();
    private BLProgressDialog  mProgressDialog;
    /*************************************** 刷新 **************************************/
    private LinearLayout      mLlRefresh;
    /*************************************** 分享时间 **************************************/
    private LinearLayout      mRlTime;
    private TextView          mTvShareTime;

    /**
     * True for the manage permission; passed to both CloudShareHelper.upload and
     * ShareDataHelper.generate, and it also decides whether the share-time row is shown.
     */
    private boolean mSharePermAdmin = false;

    @Override
    protected int provideLayout() {
        return R.layout.activity_me_share_dev;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.me_share_device);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the found-device callback before stopping UDP receiving and sending, then
        // cancels the QR expiry timer.
        UdpShareHelper.getInstance().setDevFoundCallback(null);
        UdpShareHelper.getInstance().stopReceiveThread();
        UdpShareHelper.getInstance().stopSendTimer();
        stopTimer();
    }

    @Override
    protected void initData() {
        // Listening starts before the discovery request goes out, and sendFindDev is given the
        // callback invoked with each BeanFoundRes.
        UdpShareHelper.getInstance().startReceiveThread();

        UdpShareHelper.getInstance().sendFindDev(new UdpShareHelper.DevFoundCallback() {
            @Override
            public void onDevFound(BeanFoundRes dev) {
                // On the first report the callback is detached and repeated sending is stopped, so
                // later reports do not stack up more dialogs.
                UdpShareHelper.getInstance().setDevFoundCallback(null);
                UdpShareHelper.getInstance().stopSendTimer();

                // The callback may arrive on a worker thread, so the dialog is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EAlertUtils.showSimpleCancelDialog(getString(R.string.share_found_dev, dev.mac), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming stores the found MAC and IP on the UdpShareHelper
                                // singleton, because ShareSelectLocationActivity is started with
                                // no extras. Cancelling leaves discovery stopped.
                                UdpShareHelper.getInstance().setFoundDevMac(dev.mac);
                                UdpShareHelper.getInstance().setFoundDevIp(dev.ip);
                                EActivityStartHelper.build(mActivity, ShareSelectLocationActivity.class).navigation();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void initView() {
        mRlContent = findViewById(R.id.rl_content);
        mTvName = findViewById(R.id.tv_name);
        mTvState = findViewById(R.id.tv_state);
        mLlQrBody = findViewById(R.id.ll_qr_body);
        mTvInviteSource = findViewById(R.id.tv_invite_source);
        mTvInviteHint = findViewById(R.id.tv_invite_hint);
        mIvQrcode = findViewById(R.id.iv_qrcode);
        mTvCreateQrcodeFailed = findViewById(R.id.tv_create_qrcode_failed);
        mPbCreatingQrcode = findViewById(R.id.pb_creating_qrcode);
        mIvRefresh = findViewById(R.id.iv_refresh);
        mTvRefresh = findViewById(R.id.tv_refresh);
        mTvValidTime = findViewById(R.id.tv_valid_time);
        mBanner = findViewById(R.id.banner);
        mLlRefresh = findViewById(R.id.ll_refresh);
        mRlTime = findViewById(R.id.rl_time);
        mTvShareTime = findViewById(R.id.tv_share_time);

        mTvInviteSource.setText(getString(R.string.common_share_sharing_from, StorageHelper.readUserName()));

        mProgressDialog = BLProgressDialog.createDialog(mActivity);

        mBannerAdapter = new ImageAdapter(mQrList);
        mBanner.setAdapter(mBannerAdapter);
        mBanner.setIndicator(new CircleIndicator(mActivity));
        mBanner.setBannerGalleryEffect(30, 10);
        mTvValidTime.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the QR off the UI thread and refreshes the share-time label from storage. It is
     * called from onResume, the refresh button and the permission picker.
     */
    private void refreshQrCode() {
        mTvCreateQrcodeFailed.setVisibility(View.GONE);
        new CreateQrImageTask().executeOnExecutor(EBaseApplication.FULL_TASK_EXECUTOR);

        // The stored value is "day,hour,minute" as saved by MeShareDevTimeActivity, and empty
        // means no limit. For example, "2,5,30" shows 2, 5 and 30, each followed by its day, hour
        // or minute unit string. A value without exactly three parts leaves the label unchanged.
        String time = StorageHelper.readShareTime();

        if (TextUtils.isEmpty(time)) {
            mTvShareTime.setText(R.string.common_forever);
        } else {
            String[] t = time.split(",");
            if (t.length == 3) {
                mTvShareTime.setText(String.format(
                        "%s%s %s%s %s%s",
                        t[0],
                        getString(R.string.common_time_day),
                        t[1],
                        getString(R.string.common_time_h),
                        t[2],
                        getString(R.string.common_time_min)));
            }
        }
    }

    @Override
    protected void setListener() {
        mRlTime.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                EActivityStartHelper.build(mActivity, MeShareDevTimeActivity.class).navigation();
            }
        });

        mLlRefresh.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                refreshQrCode();
            }
        });

        // The initial label matches the default mSharePermAdmin = false, which is control
        // permission with the time row visible.
        mTvName.setText(R.string.share_perm);
        mTvName.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.icon_share_perm, 0, 0, 0);
        mTvState.setText(R.string.share_perm_control);

        mRlContent.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {

                final String[] list = new String[] {
                        getString(R.string.share_perm_manage),
                        getString(R.string.share_perm_control),
                };
                BLListAlert.showAlert(mActivity, list, getString(R.string.common_cancel), new BLListAlert.OnItemClickLister() {
                    @Override
                    public void onClick(int index) {
                        // Index 0 (manage) sets admin sharing and hides the time row, and index 1
                        // (control) clears it and shows the row. The state label then takes the
                        // chosen item's text, and the QR is rebuilt with the new permission.
                        switch (index) {
                            case 0:
                                mSharePermAdmin = true;
                                mRlTime.setVisibility(View.GONE);
                                break;
                            case 1:
                                mSharePermAdmin = false;
                                mRlTime.setVisibility(View.VISIBLE);
                                break;
                            default:
                                break;
                        }

                        mTvState.setText(list[index]);

                        refreshQrCode();
                    }
                });
            }
        });
    }

    /**
     * Shows each QR bitmap in its own ImageView. -1 is MATCH_PARENT in both directions, and
     * FIT_CENTER scales the code without stretching it.
     */
    public class ImageAdapter extends BannerAdapter<Bitmap, ImageAdapter.BannerViewHolder> {


        public ImageAdapter(List<Bitmap> mDatas){
            super(mDatas);
        }

        @Override
        public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType){
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(-1,-1));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return new BannerViewHolder(imageView);
        }

        @Override
        public void onBindView(BannerViewHolder holder, Bitmap data, int position, int size){
            holder.imageView.setImageBitmap(data);
        }

        class BannerViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            public BannerViewHolder(ImageView view){
                super(view);
                this.imageView = view;
            }
        }
    }

    /**
     * onPreExecute resets the placeholder and shows the progress dialog. doInBackground produces
     * the share strings, and onPostExecute turns them into bitmaps and swaps them into the banner.
     */
    class CreateQrImageTask extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIvQrcode.setImageResource(R.mipmap.qr_code_bg);
            mProgressDialog.show();
        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            // The upload runs here on the executor thread. Status 0 counts as success, and only
            // the first element of data becomes a QR string, giving a one-element list.
            CloudShareHelper.UploadResult uploadResult = CloudShareHelper.upload(mSharePermAdmin);

            if (uploadResult.status == 0) {
                ArrayList<String> list = new ArrayList<>();
                list.add(CloudShareHelper.genQrString(uploadResult.data.get(0)));
                return list;
            } else {
                // The toast has to be posted to the UI thread from this background method; the
                // local fallback below still runs after it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EToastUtils.show(R.string.share_code_generated_error);
                    }
                });
            }

            // Fall back to locally generated share data when the upload fails
            return ShareDataHelper.generate(mSharePermAdmin);
        }

        @Override
        protected void onPostExecute(List<String> datas) {
            super.onPostExecute(datas);

            mProgressDialog.dismiss();

            // Bitmaps are sized to mIvQrcode's current width and height, and strings for which
            // qrCodeBitmap returns null are dropped. If datas is null, only the progress dialog
            // closes and the earlier codes stay.
            List<Bitmap> qrList = new ArrayList<>();
            if (datas != null) {
                for (String data : datas) {
                    Bitmap qr = BLQrCodeUtils.qrCodeBitmap(data, mIvQrcode.getWidth(), mIvQrcode.getHeight(), null);
                    if (qr != null) {
                        qrList.add(qr);
                    }
                }
                // More than one bitmap switches the hint to the multiple-device reminder. Any
                // bitmap at all shows the banner, restarts the expiry timer and replaces the list.
                // If every string failed, the failure text reports the data as too big, and the
                // earlier banner content is left as it was.
                if (!qrList.isEmpty()) {
                    if (qrList.size() != 1) {
                        mTvInviteHint.setText(R.string.common_share_multiple_device_reminders);
                    }
                    mTvCreateQrcodeFailed.setVisibility(View.GONE);
                    mBanner.setVisibility(View.VISIBLE);
                    startInvalidTimer();

                    mQrList.clear();
                    mQrList.addAll(qrList);
                    mBannerAdapter.notifyDataSetChanged();
                } else {
                    mTvCreateQrcodeFailed.setVisibility(View.VISIBLE);
                    mTvCreateQrcodeFailed.setText(R.string.me_share_qr_code_data_too_big);
                }
            }
        }
    }

    /**
     * Cancels any earlier timer so only the newest QR counts down. After 15 * 60 * 1000 = 900000
     * ms (15 minutes), the task, hopping from the Timer thread to the UI thread, hides the banner,
     * shows the timeout text and restores the placeholder.
     */
    private void startInvalidTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBanner.setVisibility(View.GONE);
                        mTvCreateQrcodeFailed.setVisibility(View.VISIBLE);
                        mTvCreateQrcodeFailed.setText(R.string.alert_share_qr_code_timeout);
                        mIvQrcode.setImageResource(R.mipmap.qr_code_bg);
                    }
                });
            }
        }, 15 * 60 * 1000);
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Because onStop cancels the timer, coming back generates a fresh QR and a new 15-minute
     * countdown rather than resuming the old one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshQrCode();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTimer();
    }
}
