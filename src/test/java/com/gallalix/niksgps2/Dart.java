package com.gallalix.niksgps2;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Dart side of MainActivity's channels, played through the Flutter stand-in's messenger. */
class Dart {
    static final String NOT_IMPLEMENTED = "notImplemented";
    private final BinaryMessenger messenger;

    Dart(MainActivity activity) {
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Invokes a method with named arguments (key, value, key, value...); the answers arrive in the list. */
    List<Object> call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        List<Object> answers = new ArrayList<>();
        messenger.invokeMethod("com.gallalix.niksgps/my_method_channel", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add(result);
            }

            @Override
            public void notImplemented() {
                answers.add(NOT_IMPLEMENTED);
            }
        });
        return answers;
    }

    /** Listens on an event channel; its events, then "end" when the stream ends, arrive in the list. */
    List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        messenger.listen("com.gallalix.niksgps/" + channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
            }

            @Override
            public void endOfStream() {
                events.add("end");
            }
        });
        return events;
    }

    /** The window settings that showFloatingWindowAndroid and driveWithMapAndroid send. */
    List<Object> callWithWindowSettings(String method, String speedUnit) {
        return call(method, "speedUnit", speedUnit, "isGpsConnected", false, "windowWidth", 200, "windowHeight", 100,
                "transparency", 40, "textColor", 0xFF00FFFFL, "backgroundColor", 0xFF000080L);
    }
}
