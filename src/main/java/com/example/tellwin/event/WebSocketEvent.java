package com.example.tellwin.event;

/**
 * 重新连接 WebSocket
 */
public class WebSocketEvent {
}
