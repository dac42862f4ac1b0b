/*
 * Read-only user record, whose private fields Gson fills from JSON keys of the same name when
 * AppHelper parses it.
 */
package com.example.tellwin.mine.bean;

public class UserBean {
    private String userId;
    private String token;

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
