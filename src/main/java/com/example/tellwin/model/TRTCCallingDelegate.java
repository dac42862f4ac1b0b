/*
 * Receiver for call events, with one method per event kind. TRTCCallingImpl calls these from its
 * IM message listener and passes the sender's id where a peer is involved. Any number of delegates
 * may be registered, and each one receives every dispatched event.
 */
package com.example.tellwin.model;

import java.util.List;
import java.util.Map;

/**
 * 通话事件回调
 */
public interface TRTCCallingDelegate {
    void onError(int errCode, String errMsg);

    void onInvited(String sender, List<String> userIdList, boolean isFromGroup, int callType);

    void onGroupCallInviteeListUpdate(List<String> userIdList);

    void onUserEnter(String userId);

    void onUserLeave(String userId);

    void onReject(String userId);

    void onNoResp(String userId);

    void onLineBusy(String userId);

    void onCallingCancel();

    void onCallingTimeout();

    void onCallEnd();

    void onUserVideoAvailable(String userId, boolean isVideoAvailable);

    void onUserAudioAvailable(String userId, boolean isVideoAvailable);

    void onUserVoiceVolume(Map<String, Integer> volumeMap);
}
