package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The Dart side of the stand-in Flutter host, for the tests and the examples: it calls a channel
 * and idles Robolectric's main looper until the reply arrives.
 */
public final class Dart {
    /** The reply of a channel that answered notImplemented. */
    public static final Object NOT_IMPLEMENTED = "notImplemented";

    private Dart() {}

    public static Object call(BinaryMessenger messenger, String channel, String method, Object arguments) {
        Object[] reply = new Object[1];
        boolean[] answered = new boolean[1];
        messenger.send(channel, method, arguments, new MethodChannel.Result() {
            @Override public void success(Object result) { reply[0] = result; answered[0] = true; }
            @Override public void notImplemented() { reply[0] = NOT_IMPLEMENTED; answered[0] = true; }
        });
        long deadline = System.currentTimeMillis() + 5000;
        while (!answered[0]) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no reply to " + method);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return reply[0];
    }

    /** Arguments as StandardMessageCodec gives a Dart list. */
    public static ArrayList<Object> list(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /** Arguments as StandardMessageCodec gives a Dart map: keys and values in turn. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
