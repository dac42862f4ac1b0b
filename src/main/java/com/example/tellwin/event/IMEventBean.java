/*
 * Plain public-field holder for a message's type, class id and order id.
 */
package com.example.tellwin.event;

/**
 * IM 事件消息
 */
public class IMEventBean {
    public int type;
    public String classId;
    public String orderId;
}
