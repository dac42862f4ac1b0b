/*
 * Single-count holder, which tests receive from WebSocket JSON such as {"onLineNumber":3}.
 */
package com.example.tellwin.home.bean;

/**
 * 首页统计数据
 */
public class HomeNumberBean {
    public int onLineNumber;
}
