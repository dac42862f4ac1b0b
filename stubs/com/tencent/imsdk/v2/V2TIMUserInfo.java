/* Stand-in for the Tencent IM SDK: see V2TIMManager. */
package com.tencent.imsdk.v2;

public class V2TIMUserInfo {
    String userID;

    public String getUserID() {
        return userID;
    }
}
