/*
 * Call model contract: register delegates for call events, and log in or out with an
 * ActionCallBack that reports the result.
 */
package com.example.tellwin.model;

/**
 * 音视频通话模型
 */
public interface TRTCCalling {
    interface ActionCallBack {
        void onError(int code, String msg);

        void onSuccess();
    }

    void addDelegate(TRTCCallingDelegate delegate);

    void removeDelegate(TRTCCallingDelegate delegate);

    void login(int sdkAppId, String userId, String userSig, ActionCallBack callback);

    void logout(ActionCallBack callback);
}
