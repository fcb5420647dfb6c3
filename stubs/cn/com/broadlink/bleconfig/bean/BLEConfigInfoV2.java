package cn.com.broadlink.bleconfig.bean;

/**
 * Stand-in for the vendor BLE SDK (cn.com.broadlink, not served): what a gateway is provisioned
 * with (Wi-Fi, server host id, family key).
 */
public class BLEConfigInfoV2 {
    private final String mSsid;
    private final String mPwd;
    private final int mHostId;
    private String mFamilyKey;

    public BLEConfigInfoV2(String ssid, String pwd, int hostId) {
        mSsid = ssid;
        mPwd = pwd;
        mHostId = hostId;
    }

    public void setFamilyKey(String hexKey) {
        mFamilyKey = hexKey;
    }

    @Override
    public String toString() {
        return "ssid=" + mSsid + " pwdLen=" + (mPwd == null ? 0 : mPwd.length()) + " hostId=" + mHostId
                + " familyKey=" + mFamilyKey;
    }
}
