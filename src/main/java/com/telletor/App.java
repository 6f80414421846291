/*
 * Hooks VK SDK setup into process start, so every activity and service finds it ready.
 */
package com.telletor;

import android.app.Application;

import com.vk.sdk.VKSdk;

/**
 * The VK SDK must be initialized from an Application's onCreate, before any activity uses it.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.initialize(this);
    }
}
