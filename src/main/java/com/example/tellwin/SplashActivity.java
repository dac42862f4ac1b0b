/*
 * Starts the call service at launch, but only when a user is already stored in preferences.
 */
package com.example.tellwin;

import android.app.Activity;
import android.os.Bundle;

/**
 * 启动页：已登录时启动通话服务
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppHelper.getInstance().getUser() != null)
            CallService.start(this);
    }
}
