package cn.com.broadlink.bleconfig.bean;

/**
 * Stand-in for the vendor BLE SDK (cn.com.broadlink, not served): one provisioning report of a
 * gateway. State 1..4 are the steps, 4 = done; errCode 0 = no error.
 */
public class BLEConfigCallbackInfo {
    private final int mType;
    private final String mMac;
    private final int mState;
    private final String mToken;
    private final int mErrCode;

    public BLEConfigCallbackInfo(int type, String mac, int state, String token, int errCode) {
        mType = type;
        mMac = mac;
        mState = state;
        mToken = token;
        mErrCode = errCode;
    }

    public int getType() {
        return mType;
    }

    public String getMac() {
        return mMac;
    }

    public int getState() {
        return mState;
    }

    public String getToken() {
        return mToken;
    }

    public int getErrCode() {
        return mErrCode;
    }
}
