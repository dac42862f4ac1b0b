/* Stand-in for the Tencent IM SDK, see V2TIMManager: a sent message. */
package com.tencent.imsdk.v2;

public class V2TIMMessage {
    final String msgID;

    V2TIMMessage(String msgID) {
        this.msgID = msgID;
    }
}
