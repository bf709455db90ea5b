/*
 * Flutter application that installs MultiDex when its base context is attached, so secondary dex
 * classes can load.
 */
package com.gallalix.niksgps2;

import android.content.Context;

import io.flutter.app.FlutterApplication;

import androidx.multidex.MultiDex;

public class MyApplication extends FlutterApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
