/*
 * Turns custom C2C messages received through the IM SDK into delegate callbacks. login signs in
 * with V2TIMManager, and only after that succeeds does it record the user and add the listener;
 * logout removes the listener again. Each message is parsed as JSON into Signal, its action
 * selects one delegate method, and every registered delegate receives that call together with the
 * sender's id.
 */
package com.example.tellwin.model.impl;

import android.content.Context;

import com.example.tellwin.model.TRTCCalling;
import com.example.tellwin.model.TRTCCallingDelegate;
import com.google.gson.Gson;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMUserInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 通话模型：信令以 IM 自定义消息传递，JSON {"action", "callType", "available", "code", "msg"}；
 * 媒体引擎不在本机运行，对方的房间事件（enter、leave、video、error）也以信令到达。
 */
public class TRTCCallingImpl implements TRTCCalling {
    private static TRTCCallingImpl sInstance;
    /**
     * Copy-on-write, so a delegate can add or remove delegates during dispatch without a
     * ConcurrentModificationException. The loop keeps iterating the list as it was when the loop
     * began.
     */
    private final List<TRTCCallingDelegate> delegates = new CopyOnWriteArrayList<>();
    private String userId;

    /**
     * Gson fills these fields by JSON key. A missing callType or code stays 0, and a missing
     * available stays false.
     */
    private static class Signal {
        String action;
        int callType;
        boolean available;
        int code;
        String msg;
    }

    private final V2TIMSimpleMsgListener signalListener = new V2TIMSimpleMsgListener() {
        @Override
        public void onRecvC2CCustomMessage(String msgID, V2TIMUserInfo sender, byte[] customData) {
            Signal signal;
            try {
                signal = new Gson().fromJson(new String(customData), Signal.class);
            } catch (RuntimeException e) {
                return;                                                         //不是信令
            }
            // Null parse results, and JSON with no action such as {"type":300006}, stop here.
            if (signal == null || signal.action == null)
                return;
            String from = sender.getUserID();
            for (TRTCCallingDelegate delegate : delegates) {
                // Actions that match no case are ignored. For an invite, this device's own user id
                // is reported as the sole invitee.
                switch (signal.action) {
                    case "invite":
                        delegate.onInvited(from, Collections.singletonList(userId), false, signal.callType);
                        break;
                    case "cancel":
                        delegate.onCallingCancel();
                        break;
                    case "reject":
                        delegate.onReject(from);
                        break;
                    case "lineBusy":
                        delegate.onLineBusy(from);
                        break;
                    case "noResp":
                        delegate.onNoResp(from);
                        break;
                    case "timeout":
                        delegate.onCallingTimeout();
                        break;
                    case "enter":
                        delegate.onUserEnter(from);
                        break;
                    case "leave":
                        delegate.onUserLeave(from);
                        break;
                    case "video":
                        delegate.onUserVideoAvailable(from, signal.available);
                        break;
                    case "error":
                        delegate.onError(signal.code, signal.msg);
                        break;
                }
            }
        }
    };

    /**
     * Lazily creates one shared instance under the class lock, so concurrent first calls still
     * receive the same object.
     */
    public static synchronized TRTCCallingImpl sharedInstance(Context context) {
        if (sInstance == null)
            sInstance = new TRTCCallingImpl();
        return sInstance;
    }

    @Override
    public void addDelegate(TRTCCallingDelegate delegate) {
        delegates.add(delegate);
    }

    @Override
    public void removeDelegate(TRTCCallingDelegate delegate) {
        delegates.remove(delegate);
    }

    @Override
    public void login(int sdkAppId, final String userId, String userSig, final ActionCallBack callback) {
        V2TIMManager.getInstance().login(userId, userSig, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                // The user id is set before the listener is added, so an invite never reports a
                // null invitee.
                TRTCCallingImpl.this.userId = userId;
                V2TIMManager.getInstance().addSimpleMsgListener(signalListener);
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError(code, desc);
            }
        });
    }

    @Override
    public void logout(ActionCallBack callback) {
        // The listener is removed first, which stops dispatch before the user id is cleared. If a
        // callback is given, it is told of success at once.
        V2TIMManager.getInstance().removeSimpleMsgListener(signalListener);
        userId = null;
        if (callback != null)
            callback.onSuccess();
    }
}
