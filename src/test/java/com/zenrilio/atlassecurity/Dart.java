package com.zenrilio.atlassecurity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;

/** The Dart side of a started MainActivity: calls its channels and reads what they send back. */
public class Dart implements MethodChannel.Result {
    public static final String VOIP = "plugin:oryx:voip_push_notification";
    public static final String SOUND = "plugin:oryx:sound_player";

    private final BinaryMessenger messenger;
    public Object value;
    public String error;
    public boolean notImplemented;

    public Dart(MainActivity activity) {
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Calls the method and keeps its answer in this object. */
    public Dart call(String channel, String method, Map<String, Object> arguments) {
        value = error = null;
        notImplemented = false;
        messenger.call(channel, new MethodCall(method, arguments), this);
        return this;
    }

    /** What the Java side has sent on the voip channel, once the main thread has run its work. */
    public List<MethodCall> received() {
        shadowOf(Looper.getMainLooper()).idle();
        return messenger.sentToDart(VOIP);
    }

    @Override
    public void success(Object result) {
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        error = errorCode;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
    }
}
