/*
 * Checks whether a service of the given class is running by matching class names in the activity
 * manager's running-service list. Integer.MAX_VALUE removes the limit on how many entries are
 * returned.
 */
package com.example.tellwin.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.example.tellwin.MainApplication;

public class ServiceUtils {
    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) MainApplication.getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(serviceClass.getName()))
                return true;
        }
        return false;
    }
}
