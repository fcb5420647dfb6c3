package com.norvidor.ble.fastcon.light.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.norvidor.ble.fastcon.light.R;
import com.norvidor.ble.fastcon.light.bean.ImageAdapter;
import com.norvidor.ble.fastcon.light.helper.StorageHelper;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.List;

public class BannerCommon {

    /**
     * Shows the five banner images, the close button and banner_root only when ads are enabled and
     * an activity is given. Otherwise all three are hidden (only the banner when there is no
     * activity to find the other two in). The activity's layout must contain iv_close and
     * banner_root.
     */
    public static void useBanner(Banner mBanner, Activity activity) {
        if (StorageHelper.loadAdShow() && activity != null) {
            List<Drawable> banners = new ArrayList<>();
            banners.add(activity.getDrawable(R.mipmap.banner1));
            banners.add(activity.getDrawable(R.mipmap.banner2));
            banners.add(activity.getDrawable(R.mipmap.banner3));
            banners.add(activity.getDrawable(R.mipmap.banner4));
            banners.add(activity.getDrawable(R.mipmap.banner5));
            mBanner.setAdapter(new ImageAdapter(activity, banners));

            // Every banner position opens the same page. The resolveActivity check skips
            // startActivity when nothing can open the link, which avoids
            // ActivityNotFoundException.
            mBanner.setOnBannerListener((data, position) -> {
                Uri uri = Uri.parse("http://store.example/#/pages/index/index?mnSid=1241");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            });

            activity.findViewById(R.id.iv_close).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.banner_root).setVisibility(View.VISIBLE);
            mBanner.setVisibility(View.VISIBLE);
        } else {
            if (mBanner != null) {
                if (activity != null) {
                    activity.findViewById(R.id.iv_close).setVisibility(View.GONE);
                    activity.findViewById(R.id.banner_root).setVisibility(View.GONE);
                }
                mBanner.setVisibility(View.GONE);
            }
        }
    }

}
