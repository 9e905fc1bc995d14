/*
 * Bridges push messages and VoIP calls between native code and Dart over one method channel.
 * register must run first: it stores the channel and Activity in static fields and creates the
 * instance that VoipFirebaseMessagingService checks before forwarding messages. Messages reach
 * Dart as "onMessage" on the UI thread. A notification tap at startup is held until Dart's
 * "register" call has fetched the token. Dart starts and ends calls with "startVoipCall" and
 * "endVoipCall", and the VoipClient reports progress back as "onStatusChanged".
 */
package com.zenrilio.atlassecurity.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenrilio.atlassecurity.voip.VoipClient;
import com.zenrilio.atlassecurity.voip.VoipStatusListener;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

public class VoipPushPlugin implements MethodChannel.MethodCallHandler, VoipStatusListener {
    private static MethodChannel channel;
    private static Activity activity;
    private static VoipPushPlugin instance;
    /**
     * Tap data from a cold start, kept until fetchToken succeeds and reset to null once sent.
     */
    private static Map<String, String> pendingStartupData;
    VoipClient voipConnection;

    static Map getPendingData() {
        return pendingStartupData;
    }

    public VoipPushPlugin() {
        instance = this;
    }

    /**
     * Needs register to have set activity and channel. The call is posted to the UI thread because
     * Flutter channel calls must run on the platform thread.
     */
    public static void dispatchMessage(final Map<String, String> data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod("onMessage", data);
            }
        });
    }

    public static VoipPushPlugin getInstance() {
        return instance;
    }

    public static void register(FlutterEngine engine, Context applicationContext, Activity actv) {
        channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "plugin:oryx:voip_push_notification");
        activity = actv;
        FirebaseApp.initializeApp(actv.getApplicationContext());
        channel.setMethodCallHandler(new VoipPushPlugin());
    }

    /**
     * Bundle values that are not strings arrive as null. A bundle key "isStartup" would replace
     * the one put first, while "usertapped" is put last and is always "true".
     */
    public static void handleTap(boolean isStartup, Bundle bundle) {
        HashMap<String, String> map = new HashMap<>();
        map.put("isStartup", String.valueOf(isStartup));
        for (String key : bundle.keySet()) {
            map.put(key, bundle.getString(key));
        }
        map.put("usertapped", "true");

        if (isStartup) pendingStartupData = map;
        else VoipPushPlugin.dispatchMessage(map);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("register")) {
            fetchToken();
            return;
        }
        if (call.method.equals("startVoipCall")) {
            String handle = call.argument("handle");
            String name = call.argument("name");
            startCall(handle, name, result);
            return;
        }
        if (call.method.equals("endVoipCall")) {
            endCall(result);
            return;
        }
        result.notImplemented();
    }

    @Override
    public void onStatusChanged(String status, HashMap<String, Object> data) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("status", status);
        map.put("data", data);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod("onStatusChanged", map);
            }
        });
    }

    /**
     * Requires a call started by startCall. Clearing the client makes the next startCall build a
     * new one.
     */
    void endCall(MethodChannel.Result result) {
        voipConnection.hangUp();
        voipConnection.close();
        voipConnection = null;
        result.success(true);
    }

    /**
     * The token is fetched asynchronously and reported as "onSuccess", or the error message as
     * "onFailure". Any held startup tap is sent after the token. A failure leaves it held.
     */
    void fetchToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    channel.invokeMethod("onSuccess", task.getResult());

                    if (getPendingData() != null) {
                        VoipPushPlugin.dispatchMessage(getPendingData());
                        pendingStartupData = null;
                    }
                } else {
                    channel.invokeMethod("onFailure", task.getException().getMessage());
                }
            }
        });
    }

    void startCall(String handle, String name, MethodChannel.Result result) {
        try {
            // A call still in progress is ended first, so that its socket is not left open.
            if (voipConnection != null) { voipConnection.hangUp(); voipConnection.close(); }
            voipConnection = new VoipClient();
            voipConnection.setListener(this);
            String uuid = voipConnection.startCall(handle, name);

            // Uses the same keys the incoming-call path puts in its extras. For outgoing calls the
            // address is empty and the port is 0, and the uuid comes from the VoipClient.
            HashMap<String, Object> map = new HashMap<>();
            map.put("ipAddress", "");
            map.put("port", 0);
            map.put("mobileNumber", handle);
            map.put("uuid", uuid);

            onStatusChanged("connecting", null);
            result.success(map);
        } catch (SocketException e) {
            result.error("Voip Error", "cound not start connection", null);
        }
    }
}
