/* Stand-in for the Tencent IM SDK: see V2TIMManager. */
package com.tencent.imsdk.v2;

public interface V2TIMSDKListener {
    void onConnecting();

    void onConnectSuccess();

    void onConnectFailed(int code, String error);
}
