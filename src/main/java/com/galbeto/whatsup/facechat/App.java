/*
 * Holds the application as a static instance and prepares SharedPrefsHelper before any activity
 * runs. It also lazily creates one QBResRequestExecutor, which is shared under the instance lock.
 */
package com.galbeto.whatsup.facechat;

import android.app.Application;

import com.galbeto.sample.core.utils.SharedPrefsHelper;
import com.galbeto.whatsup.facechat.util.QBResRequestExecutor;

public class App extends Application {
    private static App instance;
    private QBResRequestExecutor qbResRequestExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before SharedPrefsHelper.init so that code reached during startup can already use
        // getInstance.
        instance = this;
        SharedPrefsHelper.init(this);
    }

    public static synchronized App getInstance() {
        return instance;
    }

    public synchronized QBResRequestExecutor getQbResRequestExecutor() {
        // Created on first request only; synchronized so two threads cannot each build an
        // executor.
        if (qbResRequestExecutor == null) {
            qbResRequestExecutor = new QBResRequestExecutor();
        }
        return qbResRequestExecutor;
    }
}
