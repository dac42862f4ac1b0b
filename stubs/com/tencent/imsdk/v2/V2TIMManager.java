/*
 * Stand-in for the Tencent IM SDK (not served; its native code and cloud can't run here): in process, one
 * signed-in user. A message to the signed-in user's own id is delivered to the listeners with that user as sender
 * (so a peer's message reaches this device here); to any other id it is accepted and goes nowhere.
 */
package com.tencent.imsdk.v2;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class V2TIMManager {
    public static final int ERR_SDK_NOT_INITIALIZED = 6013;
    public static final int ERR_SDK_NOT_LOGGED_IN = 6014;
    public static final int ERR_INVALID_PARAMETERS = 6017;
    private static final V2TIMManager instance = new V2TIMManager();
    private final List<V2TIMSimpleMsgListener> listeners = new CopyOnWriteArrayList<>();
    private boolean initialized;
    private String loginUser;
    private V2TIMUserFullInfo selfInfo;
    private int msgSeq;

    private interface Delivery {
        void deliver(V2TIMSimpleMsgListener listener, String msgID, V2TIMUserInfo sender);
    }

    public static V2TIMManager getInstance() {
        return instance;
    }

    /**
     * initSDK ignores the context, app ID and config, and calls onConnectSuccess at once on the
     * caller's thread without onConnecting first; the real SDK connects to its server in the
     * background and reports to the listener later.
     */
    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config, V2TIMSDKListener listener) {
        initialized = true;
        listener.onConnectSuccess();
        return true;
    }

    /** Forgets the listeners and the signed-in user. */
    public void unInitSDK() {
        initialized = false;
        loginUser = null;
        listeners.clear();
    }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        if (!initialized) {
            callback.onError(ERR_SDK_NOT_INITIALIZED, "sdk not initialized");
        } else if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(userSig)) {
            callback.onError(ERR_INVALID_PARAMETERS, "userID or userSig is empty");
        } else {
            loginUser = userID;
            callback.onSuccess();
        }
    }

    public void logout(V2TIMCallback callback) {
        loginUser = null;
        if (callback != null)
            callback.onSuccess();
    }

    public String getLoginUser() {
        return loginUser;
    }

    public void addSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        listeners.add(listener);
    }

    public void removeSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        listeners.remove(listener);
    }

    public V2TIMMessage sendC2CTextMessage(String text, String userID, V2TIMValueCallback<V2TIMMessage> callback) {
        return send(userID, callback, (listener, msgID, sender) -> listener.onRecvC2CTextMessage(msgID, sender, text));
    }

    public V2TIMMessage sendC2CCustomMessage(byte[] customData, String userID, V2TIMValueCallback<V2TIMMessage> callback) {
        return send(userID, callback,
                (listener, msgID, sender) -> listener.onRecvC2CCustomMessage(msgID, sender, customData));
    }

    private V2TIMMessage send(String userID, V2TIMValueCallback<V2TIMMessage> callback, Delivery delivery) {
        if (loginUser == null) {
            callback.onError(ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return null;
        }
        V2TIMMessage message = new V2TIMMessage(loginUser + "-" + ++msgSeq);
        if (loginUser.equals(userID)) {
            V2TIMUserInfo sender = new V2TIMUserInfo();
            sender.userID = loginUser;
            for (V2TIMSimpleMsgListener listener : listeners)
                delivery.deliver(listener, message.msgID, sender);
        }
        if (callback != null)
            callback.onSuccess(message);
        return message;
    }

    public void setSelfInfo(V2TIMUserFullInfo info, V2TIMCallback callback) {
        if (loginUser == null) {
            callback.onError(ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return;
        }
        info.userID = loginUser;
        selfInfo = info;
        callback.onSuccess();
    }

    /** The signed-in user's profile as last set. */
    public V2TIMUserFullInfo getSelfInfo() {
        return loginUser == null ? null : selfInfo;
    }
}
