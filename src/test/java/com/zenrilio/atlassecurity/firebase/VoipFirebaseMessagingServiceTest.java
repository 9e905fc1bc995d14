/*
 * Checks VoipFirebaseMessagingService end to end under Robolectric: each test feeds a push payload
 * to onMessageReceived or a token to onNewToken, then inspects the notifications posted, the calls
 * sent to Dart, the alarm that delivers an incoming call and the HTTP requests caught by a local
 * server. That server listens on base_url's port, so the service's back-end calls land in
 * backEndRequests, which tests poll to wait for them.
 */
package com.zenrilio.atlassecurity.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.zenrilio.atlassecurity.Dart;
import com.zenrilio.atlassecurity.MainActivity;
import com.zenrilio.atlassecurity.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoipFirebaseMessagingServiceTest {
    /**
     * With f of "1" the message is expected on the AlarmActivationMessage channel, with
     * notification id 17 taken from b.
     */
    private static final Map<String, String> ALARM = Map.of("f", "1", "b", "17", "title", "Zone 3",
            "subtitle", "ALARM", "message", "Intruder", "sound", "tone.wav");
    /**
     * With f of "5" the payload is expected to schedule an incoming call rather than post a
     * notification.
     */
    private static final Map<String, String> CALL = Map.of("f", "5", "uuid", "call-1", "number", "0821234567",
            "name", "Control room", "ipAddress", "127.0.0.1", "port", "5060");

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final BlockingQueue<String> backEndRequests = new LinkedBlockingQueue<>();
    private HttpServer backEnd;

    @Before
    public void startBackEnd() throws Exception {
        // Only the port of base_url is used; the server binds it on localhost before each test.
        int port = URI.create(app.getString(R.string.base_url)).getPort();
        backEnd = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        backEnd.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each request is recorded as "METHOD URI BODY"; an empty body leaves a trailing
            // space, e.g. "GET /message/delivered?id=17 ".
            backEndRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            exchange.getResponseHeaders().add("Connection", "close");
            // A length of -1 sends 200 with no body; Connection: close keeps no connection open
            // across tests.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        backEnd.start();
    }

    @After
    public void stopBackEnd() {
        backEnd.stop(0);
    }

    private VoipFirebaseMessagingService receive(Map<String, String> data) {
        // setupService runs the service's onCreate before the message is handed over directly.
        VoipFirebaseMessagingService service = Robolectric.setupService(VoipFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(data));
        return service;
    }

    private Notification notification(int id) {
        // The service's notifications are looked up by the app_name tag and the given id.
        return shadowOf(notifications).getNotification(app.getString(R.string.app_name), id);
    }

    @Test
    public void messageInBackgroundIsMarkedDeliveredAndNotifiedOnItsTypesChannel() throws Exception {
        receive(ALARM);

        // The wait up to five seconds also proves the delivery report is sent with id 17 from b.
        assertEquals("GET /message/delivered?id=17 ", backEndRequests.poll(5, TimeUnit.SECONDS));
        Notification notification = notification(17);
        assertEquals("AlarmActivationMessage", notification.getChannelId());
        // The title joins title and subtitle with " - ".
        assertEquals("Zone 3 - ALARM", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Intruder", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A tap opens the message; only the delete intent says it was dismissed.
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("DISMISSED", false));
        assertTrue(shadowOf(notification.deleteIntent).getSavedIntent().getBooleanExtra("DISMISSED", false));
        // The channel plays the raw call_alarm resource, not the message's tone.wav.
        assertEquals("android.resource://com.zenrilio.atlassecurity/raw/call_alarm",
                notifications.getNotificationChannel("AlarmActivationMessage").getSound().toString());
    }

    @Test
    public void unknownTypeFallsBackToInfoMessageWithTheIdFromD() throws Exception {
        receive(Map.of("f", "9", "b", "5", "d", "msg-1042", "title", "Site", "subtitle", "INFO",
                "message", "Test", "sound", "tone.wav"));

        assertEquals("GET /message/delivered?id=5 ", backEndRequests.poll(5, TimeUnit.SECONDS));
        // The notification id 1042 comes from d's value msg-1042, while the delivery report still
        // uses b.
        assertEquals("InfoMessage", notification(1042).getChannelId());
        assertNotNull(notifications.getNotificationChannel("InfoMessage"));
    }

    @Test
    public void messageInFrontGoesToDartWithTheSavedSoundInsteadOfANotification() throws Exception {
        // A serialized ArrayList of two strings, stored Base64-encoded after a fixed leading
        // string under flutter.Alarm in Flutter's preferences.
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(list)) {
            out.writeObject(new ArrayList<>(List.of("Alarm", "buzzer.wav")));
        }
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.Alarm", "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"
                        + Base64.getEncoder().encodeToString(list.toByteArray())).commit();
        // A started MainActivity puts the app in the foreground and registers the plugin, so the
        // message goes to Dart.
        Dart dart = new Dart(Robolectric.buildActivity(MainActivity.class).setup().get());

        receive(ALARM);

        assertEquals("GET /message/delivered?id=17 ", backEndRequests.poll(5, TimeUnit.SECONDS));
        Map<String, String> withSavedSound = new HashMap<>(ALARM);
        withSavedSound.put("sound", "buzzer.wav");
        assertEquals("onMessage", dart.received().get(0).method);
        // Only the sound differs from the payload: it is the list's second entry, buzzer.wav.
        assertEquals(withSavedSound, dart.received().get(0).arguments);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void feedbackReplacesTheEarlierNotification() throws Exception {
        receive(ALARM);
        Map<String, String> feedback = new HashMap<>(ALARM);
        feedback.put("subtitle", "FEEDBACK");
        // Same b as the first message, so the same notification id 17.
        receive(feedback);
        // Both delivery reports are drained so the service's back-end work is done before the
        // assertions.
        backEndRequests.poll(5, TimeUnit.SECONDS);
        backEndRequests.poll(5, TimeUnit.SECONDS);

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Zone 3 - FEEDBACK", notification(17).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /**
     * The call is expected to be scheduled as an RTC_WAKEUP alarm in the future; sending its
     * PendingIntent runs IncomingCallReceiver, and idling the main looper lets the call reach
     * Dart.
     */
    private void fireAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incomingCallReachesDartThroughTheAlarm() throws Exception {
        Dart dart = new Dart(Robolectric.buildActivity(MainActivity.class).setup().get());

        receive(CALL);
        fireAlarm();

        assertEquals("onStatusChanged", dart.received().get(0).method);
        // number arrives as mobileNumber, and port as the integer 5060.
        assertEquals(Map.of("status", "incoming", "data", Map.of("uuid", "call-1", "mobileNumber", "0821234567",
                "name", "Control room", "ipAddress", "127.0.0.1", "port", 5060)), dart.received().get(0).arguments);
        // poll without a timeout returns null at once: a call triggers no delivery report.
        assertNull(backEndRequests.poll());
    }

    @Test
    public void incomingCallWithoutThePluginStartsMainActivity() throws Exception {
        Field instance = VoipPushPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the plugin's static instance makes getInstance return null, sending the
        // receiver down its start-MainActivity path.
        instance.set(null, null);

        receive(CALL);
        fireAlarm();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        Bundle call = started.getBundleExtra("NOTIFICATION");
        assertEquals("incoming", call.getString("type"));
        assertEquals("call-1", call.getString("uuid"));
        // The bundle holds every value as a string, so the port is "5060" here.
        assertEquals("5060", call.getString("port"));
    }

    @Test
    public void newTokenIsPostedToTheBackEnd() throws Exception {
        // The body's UDID is expected to be the device's ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        Robolectric.setupService(VoipFirebaseMessagingService.class).onNewToken("token-9");

        String request = backEndRequests.poll(5, TimeUnit.SECONDS);
        assertTrue(request.startsWith("POST /device/updatepushid "));
        // The JSON body starts at the first brace after the method and URI.
        JSONObject body = new JSONObject(request.substring(request.indexOf('{')));
        assertEquals("device-1", body.getString("UDID"));
        assertEquals("token-9", body.getString("PushID"));
        assertEquals("com.zenrilio.atlassecurity", body.getString("Make"));
    }
}
