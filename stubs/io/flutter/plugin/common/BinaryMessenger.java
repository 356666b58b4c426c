// Stand-in for the Flutter engine's messenger (a host, not rebuilt here). It routes messages by
// channel name between the plug-ins and the host, which plays the Dart side. Values pass as the
// Java objects that StandardMessageCodec would give; nothing is encoded.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, Consumer<MethodCall>> dartListeners = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call) {
        Consumer<MethodCall> listener = dartListeners.get(channel);
        if (listener != null) listener.accept(call);
    }

    /**
     * Dart's call of a method on a channel, made on the main thread. A channel without a handler
     * answers notImplemented, as Dart sees a missing plug-in.
     */
    public void send(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }

    /** Receives the calls that the platform side makes with invokeMethod on the channel. */
    public void setDartListener(String channel, Consumer<MethodCall> listener) {
        dartListeners.put(channel, listener);
    }

    /** Dart's listen on an event channel: the events reach the given sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(arguments, events);
    }

    /** Dart's cancel of its subscription to an event channel. */
    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
