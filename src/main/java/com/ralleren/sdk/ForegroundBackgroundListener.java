package com.ralleren.sdk;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

class ForegroundBackgroundListener implements LifecycleObserver {

    /**
     * Coming to the foreground stops the foreground service, and going to the background starts it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void start() {
        RallerenForegroundService.stop();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void stop() {
        RallerenForegroundService.start();
    }
}
