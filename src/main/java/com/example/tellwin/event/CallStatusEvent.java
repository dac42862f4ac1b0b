/*
 * Immutable pairing of a numeric status code with a user id, both fixed at construction.
 */
package com.example.tellwin.event;

/**
 * 通话状态：1 进入后台，2 进入前台，3 保持呼出，4 结束呼出，5 结束呼入
 */
public class CallStatusEvent {
    private final int type;
    private final String userId;

    public CallStatusEvent(int type, String userId) {
        this.type = type;
        this.userId = userId;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }
}
