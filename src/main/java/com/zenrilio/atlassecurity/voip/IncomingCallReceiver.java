package com.zenrilio.atlassecurity.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenrilio.atlassecurity.MainActivity;
import com.zenrilio.atlassecurity.firebase.VoipPushPlugin;

import java.util.HashMap;

/**
 * Receives the incoming call scheduled by VoipFirebaseMessagingService. With the plugin registered
 * the call goes to Dart at once; otherwise MainActivity starts with it, as if its notification
 * had been tapped.
 */
public class IncomingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        HashMap<String, Object> data = new HashMap<>();
        Bundle bundle = new Bundle();
        for (String key : new String[]{"uuid", "mobileNumber", "name", "ipAddress", "port"}) {
            Object value = extras.get(key);
            data.put(key, value);
            bundle.putString(key, value == null ? null : String.valueOf(value));
        }
        String type = extras.getString("type");

        VoipPushPlugin plugin = VoipPushPlugin.getInstance();
        if (plugin != null) {
            plugin.onStatusChanged(type, data);
            return;
        }
        bundle.putString("type", type);
        Intent start = new Intent(context, MainActivity.class);
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start.putExtra("NOTIFICATION", bundle);
        context.startActivity(start);
    }
}
