// Stand-in for Flutter's BinaryMessenger and the Dart side behind it: an in-memory router by
// channel name. The host calls a channel's handler as Dart would, and reads what the Java side
// sent to Dart with invokeMethod.
package io.flutter.plugin.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> sent = new ConcurrentHashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void send(String channel, MethodCall call) {
        sent.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(call);
    }

    /** Calls the channel's handler as Dart would. */
    public void call(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) throw new IllegalStateException("No handler on channel " + channel);
        handler.onMethodCall(call, result);
    }

    /** The calls that the Java side has sent to Dart on the channel, in order. */
    public List<MethodCall> sentToDart(String channel) {
        return sent.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>());
    }
}
