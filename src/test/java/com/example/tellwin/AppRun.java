/*
 * Manual end-to-end run under Robolectric. It stores a user built from the userId and token system
 * properties, launches SplashActivity and creates the service it asked to start. It then keeps
 * draining the main looper for a set number of seconds, so that EventBus events arrive and the
 * subscribers print them.
 */
package com.example.tellwin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.example.tellwin.event.CallEvent;
import com.example.tellwin.home.bean.HomeNumberBean;
import com.tencent.imsdk.v2.V2TIMManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from SplashActivity with a stored user and prints what reaches EventBus (see README). */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Subscribe
    public void onEvent(HomeNumberBean bean) {
        System.out.println("HomeNumberBean onLineNumber=" + bean.onLineNumber);
    }

    @Subscribe
    public void onEvent(CallEvent event) {
        System.out.println("CallEvent type=" + event.type);
    }

    @Test
    public void run() throws InterruptedException {
        // An unset property concatenates as the text null, giving for example
        // {"userId":"null","token":"null"}.
        String user = "{\"userId\":\"" + System.getProperty("userId") + "\",\"token\":\"" + System.getProperty("token") + "\"}";
        RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit().putString("user", user).commit();
        EventBus.getDefault().register(this);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Reuses the intent SplashActivity started; create() runs only the service's onCreate.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("started " + started);
        Robolectric.buildService(CallService.class, started).create();
        System.out.println("IM user " + V2TIMManager.getInstance().getLoginUser());
        // The duration comes from the seconds property and defaults to 5. Idling runs posted
        // main-thread work such as Retrofit callbacks, and the sleep gives network threads real
        // time to answer.
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5); System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
