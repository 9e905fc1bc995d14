/*
 * Receives Firebase Cloud Messaging data messages and token refreshes for the app. Each message
 * first creates the notification channels and then reads the numeric type in key "f". Type 5
 * schedules an incoming-call broadcast through AlarmManager. Any other type takes its sound from
 * the Flutter shared preferences and is reported to the server as delivered. It is then forwarded
 * to Dart through VoipPushPlugin when the app is in the foreground and that plugin exists, and
 * shown as a system notification otherwise. A refreshed token is posted to the server with the
 * device's ANDROID_ID on a background thread.
 */
package com.zenrilio.atlassecurity.firebase;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrilio.atlassecurity.MainActivity;
import com.zenrilio.atlassecurity.ZenriLioApplication;
import com.zenrilio.atlassecurity.voip.IncomingCallReceiver;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class VoipFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Maps the message type from "f" to its notification channel. Types 0 and 2 share the
     * "SignalMessage" channel. Type 5 has no entry because onMessageReceived turns it into a call
     * before any lookup, and any other missing type falls back to an information channel in
     * showNotification.
     */
    private static final HashMap<Integer, ChannelConfig> channelConfigs = new HashMap<>();

    /**
     * Each construction puts the same keys and values again, so building more instances leaves the
     * static table unchanged.
     */
    public VoipFirebaseMessagingService() {
        channelConfigs.put(0, new ChannelConfig("SignalMessage", "Signal Message", "Signal and information messages"));
        channelConfigs.put(1, new ChannelConfig("AlarmActivationMessage", "Alarm Activation Messages", "Alarm panel activation messages"));
        channelConfigs.put(2, new ChannelConfig("SignalMessage", "Signal Message", "Signal and information messages"));
        channelConfigs.put(3, new ChannelConfig("ProfileMessage", "Site Update Messages", "Site update messages"));
        channelConfigs.put(4, new ChannelConfig("AlarmTest", "Alarm Test Messages", "Alarm test messages"));
        channelConfigs.put(6, new ChannelConfig("RescheduleMessage", "Reschedule Messages", "Reschedule opening and closings"));
        channelConfigs.put(7, new ChannelConfig("ACFMessages", "ACF messages", "Power failure messages"));
    }

    /**
     * Hands the call data to IncomingCallReceiver through a one-shot exact RTC_WAKEUP alarm set
     * one second ahead. The message key "number" becomes the extra "mobileNumber". "port" must
     * hold a decimal integer, or Integer.parseInt throws before any alarm is set.
     */
    private void startIncomingCall(Map<String, String> data) {
        Intent broadcastIntent = new Intent(this, IncomingCallReceiver.class);
        broadcastIntent.putExtra("type", "incoming");
        broadcastIntent.putExtra("uuid", data.get("uuid"));
        broadcastIntent.putExtra("mobileNumber", data.get("number"));
        broadcastIntent.putExtra("name", data.get("name"));
        broadcastIntent.putExtra("ipAddress", data.get("ipAddress"));
        broadcastIntent.putExtra("port", Integer.parseInt(data.get("port")));
        broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Fixed request code 1234 with FLAG_UPDATE_CURRENT: a second call arriving before the
        // alarm fires overwrites the extras of the pending one.
        // From Android 12 (S) every PendingIntent must declare its mutability.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1234, broadcastIntent, flag);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1 * 1000), pendingIntent);
        Log.i("Voip", "handleVoipNotification");
    }

    /**
     * Reports a message as delivered with a plain GET to "message/delivered". It runs on a new
     * thread because Android forbids network calls on the main thread, and the response is
     * ignored.
     */
    private void markDelivered(String id) {
        String baseUrl = ((ZenriLioApplication) getApplication()).getBaseUrl();
        String url = baseUrl + "message/delivered?id=" + id;
        new Thread() {
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // HttpURLConnection only connects when a response is asked for, so this call
                    // is what actually sends the request.
                    connection.getResponseCode();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    connection.disconnect();
                }
            }
        }.start();
    }

    /**
     * Posts the device record with the new token as JSON to "device/updatepushid" on a background
     * thread. Only UDID, PushID and Make carry real values, and every other field is sent as 0 or
     * an empty string. Errors are only printed, so a failed update is not retried here.
     */
    private void updatePushToken(String packageName, String deviceId, String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String baseUrl = ((ZenriLioApplication) getApplication()).getBaseUrl();
                    String url = baseUrl + "device/updatepushid";

                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    con.setRequestProperty("Accept", "application/json");
                    con.setDoOutput(true);
                    con.setDoInput(true);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ID", 0);
                    jsonObject.put("UserID", 0);
                    jsonObject.put("UDID", deviceId);
                    jsonObject.put("OSVersion", "");
                    jsonObject.put("Platform", 0);
                    jsonObject.put("PushID", token);
                    jsonObject.put("PushStatusID", 0);
                    jsonObject.put("Make", packageName);
                    jsonObject.put("Model", "");
                    jsonObject.put("ApplicationVersion", "");
                    jsonObject.put("BuildVersion", 0);
                    jsonObject.put("DeviceError", "");
                    jsonObject.put("AppID", 0);

                    DataOutputStream os = new DataOutputStream(con.getOutputStream());
                    os.writeBytes(jsonObject.toString());

                    os.flush();

                    os.close();

                    Log.i("STATUS", String.valueOf(con.getResponseCode()));
                    Log.i("MSG", con.getResponseMessage());
                    con.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Tapping the notification opens MainActivity with every data entry in a Bundle under
     * "NOTIFICATION". Swiping it away opens the same activity with an added "DISMISSED" flag. The
     * channel comes from "f", and the sound comes from "sound", which onMessageReceived may have
     * replaced with the stored preference.
     */
    private void showNotification(Map<String, String> data, String serverMessageID) {
        // For example, title "Front door" and subtitle "FEEDBACK" give "Front door - FEEDBACK".
        String title = data.get("title") + " - " + data.get("subtitle");
        String body = data.get("message");
        String soundName = data.get("sound");
        int messageType = Integer.parseInt(data.get("f"));

        // Passes the message data on to MainActivity when the notification is opened.
        Bundle notificationBundle = new Bundle();
        Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> e = iterator.next();
            notificationBundle.putString(e.getKey(), e.getValue());
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("NOTIFICATION", notificationBundle);
        // A random request code keeps these PendingIntents from replacing those of other
        // notifications that are still shown; the delete intent takes the next one, as the two
        // intents differ only in their extras.
        int nid = (new Random()).nextInt();
        Intent deleteIntent = new Intent(notificationIntent);
        deleteIntent.putExtra("DISMISSED", true);

        int flag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, nid, notificationIntent, flag);
        // If nextInt returns Integer.MAX_VALUE, nid + 1 wraps to Integer.MIN_VALUE, which is still
        // a distinct request code.
        PendingIntent deletePendingIntent = PendingIntent.getActivity(this, nid + 1, deleteIntent, flag);

        ChannelConfig config = channelConfigs.get(messageType);
        // The fallback channel is created here with the default sound, because onMessageReceived
        // creates only the channels in the table.
        if (config == null) {
            config = new ChannelConfig("InfoMessage", "Information Messages", "Information messages");
            createChannel(config, soundUri("default"));
        }

        // On Android 8 and later the channel's sound is what plays, so this per-notification sound
        // takes effect only on older versions.
        Uri soundUri = soundUri(soundName);

        int icon = getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, config.channelId)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setNumber(1)
                .setSmallIcon(icon)
                .setDeleteIntent(deletePendingIntent)
                .setSound(soundUri)
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Tag and id together identify the notification, so the cancel and notify calls below
        // address the same notification. The tag is the app's label.
        String notificationTag = getAppName(this);
        String notificationId = serverMessageID;
        // The id defaults to the server message id from "b". A non-blank "d" overrides it: its
        // first four characters are dropped, then everything except digits and dots is removed.
        // For example, "MSG-00123" gives "00123", which parseInt turns into 123.
        if (data.containsKey("d")) {
            String dn = data.get("d");
            if (dn != null && dn.trim().length() > 0) {
                notificationId = dn.substring(4).replaceAll("[^\\d.]", "");
            }
        }

        // A FEEDBACK message clears the earlier notification with the same id.
        if (data.get("subtitle").equals("FEEDBACK")) {
            notificationManager.cancel(notificationTag, Integer.parseInt(notificationId));
        }

        notificationManager.notify(notificationTag, Integer.parseInt(notificationId), builder.build());
    }

    /**
     * Decodes Base64 and reads one serialized object, cast to a list of strings.
     * ClassNotFoundException is wrapped so callers handle a single IOException, and the stream is
     * closed in every case.
     */
    private List<String> deserializeList(String string) throws IOException {
        ObjectInputStream ois = null;
        List<String> result = null;
        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(
                    Base64.decode(string, Base64.DEFAULT)));
            result = (List<String>) ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            if (ois != null) {
                ois.close();
            }
        }
        return result;
    }

    private static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return (String) packageManager.getApplicationLabel(context.getApplicationInfo());
    }

    /**
     * Reads the chosen sound for a message type from the preferences file the Flutter side writes.
     * Type 1 uses "flutter.Alarm" and every other type uses "flutter.Message". The value is a
     * Base64 serialized list, optionally behind a fixed prefix, whose second element is the sound
     * name. An absent key or an IOException while decoding gives "", which onMessageReceived
     * treats as no preference.
     */
    private String getSoundPref(int messageType) {
        String key = "flutter.Message";
        if (messageType == 1) key = "flutter.Alarm";

        SharedPreferences sharedPref = this.getApplicationContext().getSharedPreferences(
                "FlutterSharedPreferences", Context.MODE_PRIVATE);
        String soundName = sharedPref.getString(key, "");
        if (!soundName.isEmpty()) {
            if (soundName.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu")) {
                soundName = soundName.substring("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu".length());  // 40
            }
            try {
                List<String> myList = deserializeList(soundName);
                soundName = myList.get(1);
            } catch (IOException e) {
                e.printStackTrace();
                soundName = "";
            }
        }

        return soundName;
    }

    private Uri soundUri(String soundName) {
        if (soundName.equals("none")) return null;
        else if (soundName.equals("default")) return Settings.System.DEFAULT_NOTIFICATION_URI;
        String soundFileName = soundName.replace(".mp3", "").replace(".wav", "");
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/" + soundFileName);
    }

    /**
     * Earlier Android versions have no channels, so nothing happens there. Re-creating an existing
     * channel id does not change its sound or importance, so later calls cannot override the first
     * settings or the user's changes.
     */
    public void createChannel(ChannelConfig config, Uri soundUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel
                    (config.channelId, config.channelName, importance);
            notificationChannel.setDescription(config.channelDescription);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            notificationChannel.setSound(soundUri, audioAttributes);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("Voip", "onMessageReceived");

        // Channels are created on every message, even one that is then ignored for having no data.
        // Alarm activations (1) and reschedules (6) get the call_alarm sound.
        Uri soundUri = soundUri("default");
        Uri alarmUri = soundUri("call_alarm");
        createChannel(channelConfigs.get(0), soundUri);
        createChannel(channelConfigs.get(1), alarmUri);
        createChannel(channelConfigs.get(2), soundUri);
        createChannel(channelConfigs.get(3), soundUri);
        createChannel(channelConfigs.get(4), soundUri);
        createChannel(channelConfigs.get(6), alarmUri);
        createChannel(channelConfigs.get(7), soundUri);

        Map<String, String> data = remoteMessage.getData();
        if (data.isEmpty()) return;

        // Every data message must carry a numeric "f". Type 5 is a call, so it skips the delivered
        // report and the sound lookup.
        int messageType = Integer.parseInt(data.get("f"));
        if (messageType == 5) {
            startIncomingCall(data);
            return;
        }

        // store the sound pref name into data
        String pref = getSoundPref(messageType);
        // An empty preference keeps whatever "sound" the message itself carried.
        if (pref != null && !pref.isEmpty()) data.put("sound", pref);

        // to mark delivered
        String serverMessageID = data.get("b");
        markDelivered(serverMessageID);

        // In the foreground Dart handles the message and no system notification is posted. If the
        // plugin was never registered, the notification is shown even in the foreground.
        if (ZenriLioApplication.isInForeground() && VoipPushPlugin.getInstance() != null)
            VoipPushPlugin.dispatchMessage(data);
        else
            showNotification(data, serverMessageID);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("VoipFirebaseMsgService", "Refreshed token");
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("VoipFirebaseMsgService", "Device Id to update: " + deviceId);

        PackageManager manager = this.getPackageManager();
        String packageName = "";
        try {
            // Looking up the app's own package gives the same name as getPackageName. If the
            // lookup fails, the name stays empty and the token is still sent.
            packageName = manager.getPackageInfo(this.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        updatePushToken(packageName, deviceId, token);
    }

    /**
     * Holds the id, visible name and description used to create one notification channel.
     */
    private class ChannelConfig {
        private String channelId;
        private String channelName;
        private String channelDescription;

        public ChannelConfig(String id, String title, String description) {
            channelId = id;
            channelName = title;
            channelDescription = description;
        }
    }
}
