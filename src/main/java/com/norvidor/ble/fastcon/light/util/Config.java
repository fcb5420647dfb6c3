package com.norvidor.ble.fastcon.light.util;

/**
 * Interface fields are implicitly public static final, so each id is a compile-time constant.
 */
public interface Config {
    //广告app id
    String appId = "YOUR_AD_APP_ID";
    //开屏广告id
    String splashId = "YOUR_SPLASH_AD_ID";
    //banner id
    String bannerId = "YOUR_BANNER_AD_ID";
    //插屏
    String interstitialId = "YOUR_INTERSTITIAL_AD_ID";
    //激励视频
    String reWardId = "YOUR_REWARD_AD_ID";
    //信息流
    String flowId = "YOUR_FLOW_AD_ID";
    //闪屏
    String flsChannelId = "YOUR_FLS_CHANNEL_ID";
}
