package com.gallalix.niksgps2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app as the phone would: the launcher intent of the manifest starts its activity, and
 * the Dart side's opening is played over the channels. Run with mvn -q test -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + activity.getClass().getSimpleName());

        Dart dart = new Dart(activity);
        List<Object> gps = dart.listen("eventChannelGps");
        List<Object> satellites = dart.listen("eventChannelSatellites");
        System.out.println("checkGpsAndroid answered " + dart.call("checkGpsAndroid"));
        System.out.println("eventChannelGps sent " + gps);
        System.out.println("eventChannelSatellites sent " + satellites);
    }
}
