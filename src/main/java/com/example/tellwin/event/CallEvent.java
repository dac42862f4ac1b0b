/*
 * Mutable event payload with public fields, where type carries a numeric event code.
 */
package com.example.tellwin.event;

/**
 * 通话事件
 */
public class CallEvent {
    public int type;
    public int callType;
    public String classId;
    public String orderId;
    public boolean isVideoAvailable;
    public String userId;
}
