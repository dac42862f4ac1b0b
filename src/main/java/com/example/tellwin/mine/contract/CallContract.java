/*
 * View callbacks that CallPresenter invokes after a successful call-status reply, and only while a
 * view is attached.
 */
package com.example.tellwin.mine.contract;

public interface CallContract {
    interface View {
        void onIMSaveSuccess(String userId);                                    //呼出状态已保存

        void onIMCalling();                                                     //仍在呼入

        void onIMCall(String userId, int callType);                             //有效来电

        void onIMCallStop();                                                    //呼入已结束
    }
}
