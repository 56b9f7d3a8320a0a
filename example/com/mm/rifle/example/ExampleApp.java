package com.mm.rifle.example;

import android.app.Application;
import android.util.Log;

import com.mm.rifle.Rifle;
import com.mm.rifle.UserStrategy;

/** An app that starts the library and leaves it a few breadcrumbs and some user data. */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        UserStrategy strategy = new UserStrategy();
        strategy.setVersionName("1.0");
        strategy.setVersionCode("1");
        strategy.setCrashCallback((type, stack) -> Log.w("ExampleApp", "crash " + type + ": " + stack.split("\n")[0]));
        Rifle.init(this, strategy, false);

        Rifle.appendLog("lifecycle", "app created");
        Rifle.appendLog("page", "home opened");
        Rifle.putUserData("user", "demo");
        Rifle.putUserData("launches", 3);
    }
}
