/*
 * Classroom login that forwards to the IM SDK login and adapts its result. Success passes null
 * data, and errors are reported under the module name "IMSDK" with the IM code and description.
 */
package com.example.tellwin.tic;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;

/**
 * 互动课堂：登录即登录 IM
 */
public class TICManager {
    public interface TICCallback {
        void onSuccess(Object data);

        void onError(String module, int errCode, String errMsg);
    }

    public void login(String userId, String userSig, final TICCallback callback) {
        V2TIMManager.getInstance().login(userId, userSig, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess(null);
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError("IMSDK", code, desc);
            }
        });
    }
}
