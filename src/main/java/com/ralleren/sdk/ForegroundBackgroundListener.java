package com.ralleren.sdk;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

class ForegroundBackgroundListener implements LifecycleObserver {

    /**
     * Coming to the foreground stops the foreground service. Backgrounding does nothing here.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void start() {
        RallerenForegroundService.stop();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void stop() {
    }
}
