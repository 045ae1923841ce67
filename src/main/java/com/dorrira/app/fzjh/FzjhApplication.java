/*
 * Keeps the application context and a main-thread Handler in static fields at process start, and
 * has MainService begin counting visible activities before any activity is started.
 */
package com.dorrira.app.fzjh;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorrira.app.fzjh.service.MainService;

public class FzjhApplication extends Application {
    public static Context sContext;
    private static Handler sMainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        sMainHandler = new Handler(Looper.getMainLooper());
        MainService.watch(this);
    }

    public static Handler getMainHander() {
        return sMainHandler;
    }
}
