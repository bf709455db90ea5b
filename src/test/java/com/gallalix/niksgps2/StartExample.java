package com.gallalix.niksgps2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.listen("com.gallalix.niksgps/eventChannelGps", null, new PrintingSink("eventChannelGps"));
        messenger.listen("com.gallalix.niksgps/eventChannelSatellites", null, new PrintingSink("eventChannelSatellites"));
        messenger.invokeMethod("com.gallalix.niksgps/my_method_channel", new MethodCall("checkGpsAndroid", null), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("checkGpsAndroid answered " + result);
            }

            @Override
            public void notImplemented() {
                System.out.println("checkGpsAndroid is not implemented");
            }
        });
    }

    private static class PrintingSink implements EventChannel.EventSink {
        private final String channel;

        PrintingSink(String channel) {
            this.channel = channel;
            System.out.println("Listening on " + channel);
        }

        @Override
        public void success(Object event) {
            System.out.println(channel + " sent " + event);
        }

        @Override
        public void endOfStream() {
            System.out.println(channel + " ended");
        }
    }
}
