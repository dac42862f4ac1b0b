/*
 * Reads the signed-in user from preferences on every call and parses the stored JSON afresh with
 * Gson, so the getters always reflect the latest write. MainApplication must already be created.
 */
package com.example.tellwin;

import android.content.Context;

import com.example.tellwin.mine.bean.UserBean;
import com.google.gson.Gson;

/**
 * 当前登录用户：以 JSON 存于 SharedPreferences "app" 的 "user" 中，未登录时为 null
 */
public class AppHelper {
    private static final AppHelper instance = new AppHelper();

    public static AppHelper getInstance() {
        return instance;
    }

    public UserBean getUser() {
        String json = MainApplication.getInstance().getSharedPreferences("app", Context.MODE_PRIVATE)
                .getString("user", null);
        return json == null ? null : new Gson().fromJson(json, UserBean.class);
    }

    /**
     * Requires a stored user, since getUser yields null when none exists.
     */
    public String getUserId() {
        return getUser().getUserId();
    }

    public String getToken() {
        return getUser().getToken();
    }
}
