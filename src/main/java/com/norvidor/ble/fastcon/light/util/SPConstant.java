/*
 * String keys for SharedPreferences; WHICH_AD_IS_SHOW names the file where FnBannerAdUtil keeps
 * its per-page banner flags.
 */
package com.norvidor.ble.fastcon.light.util;

public interface SPConstant {

    String WHICH_AD_IS_SHOW = "whichAdIsShow";

    String BATCH_CONTROL = "DevBatchCtrlSelectActivity";

    String AD_LIGHT_MODE = "b";

    String AD_BLE_LIGHT = "DevCtrlActivity";

    String AD_DEV_ADD = "DevAddPreActivity";

    String AD_UNKNOWN = "c";

}
