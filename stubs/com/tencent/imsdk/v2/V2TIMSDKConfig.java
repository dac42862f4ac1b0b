/* Stand-in for the Tencent IM SDK: see V2TIMManager. */
package com.tencent.imsdk.v2;

public class V2TIMSDKConfig {
    /** The stand-in writes no SDK log, so the level changes nothing. */
    public void setLogLevel(int logLevel) {
    }
}
