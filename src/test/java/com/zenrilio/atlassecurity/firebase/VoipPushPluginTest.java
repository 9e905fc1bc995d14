/*
 * Drives the voip channel of a started MainActivity: register must send the push token and then
 * any tap held from startup, must report a failed token fetch, and startVoipCall and endVoipCall
 * must carry a real SIP call through the connecting, ringing, connected and ended statuses against
 * a local sipp server.
 */
package com.zenrilio.atlassecurity.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.zenrilio.atlassecurity.Dart;
import com.zenrilio.atlassecurity.MainActivity;
import com.zenrilio.atlassecurity.R;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoipPushPluginTest {
    @Test
    public void registerSendsTheTokenThenTheTapThatStartedTheApp() {
        Bundle tap = new Bundle();
        tap.putString("b", "17");
        // A NOTIFICATION extra on the launch intent is a tap that started the app; handleTap holds
        // it until Dart calls register.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("NOTIFICATION", tap);
        Dart dart = new Dart(Robolectric.buildActivity(MainActivity.class, intent).setup().get());

        List<MethodCall> received = dart.call(Dart.VOIP, "register", null).received();

        // The token comes first, then the held tap with isStartup "true".
        assertEquals("onSuccess", received.get(0).method);
        assertFalse(((String) received.get(0).arguments).isEmpty());
        assertEquals("onMessage", received.get(1).method);
        assertEquals(Map.of("b", "17", "isStartup", "true", "usertapped", "true"), received.get(1).arguments);
    }

    @Test
    public void registerWhenTheTokenCannotBeFetchedSendsOnFailure() throws Exception {
        Dart dart = new Dart(Robolectric.buildActivity(MainActivity.class).setup().get());
        Field defaultApp = FirebaseApp.class.getDeclaredField("defaultApp");
        defaultApp.setAccessible(true);
        // With defaultApp cleared, FirebaseApp.getInstance throws and getToken returns a failed
        // task.
        defaultApp.set(null, null);

        assertEquals("onFailure", dart.call(Dart.VOIP, "register", null).received().get(0).method);
    }

    private static List<Object> statuses(Dart dart) {
        List<Object> statuses = new ArrayList<>();
        for (MethodCall call : dart.received()) statuses.add(((Map<?, ?>) call.arguments).get("status"));
        return statuses;
    }

    @Test
    public void callIsPlacedAndHungUpAtTheCallServer() throws Exception {
        String server = RuntimeEnvironment.getApplication().getString(R.string.voip_server);
        // Runs sipp's built-in answering scenario on voip_server's port; -m 1 makes it exit after
        // one call.
        Process sipp = new ProcessBuilder("sipp", "-sn", "uas", "-i", "127.0.0.1", "-m", "1",
                "-p", server.substring(server.lastIndexOf(':') + 1))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        try {
            // Gives sipp time to bind its port before the INVITE is sent.
            Thread.sleep(1000);
            Dart dart = new Dart(Robolectric.buildActivity(MainActivity.class).setup().get());

            Map<?, ?> call = (Map<?, ?>) dart.call(Dart.VOIP, "startVoipCall", Map.of("handle", "100", "name", "Guard")).value;
            // Waits up to 100 times 50 ms, five seconds, for the connected status.
            for (int i = 0; i < 100 && !statuses(dart).contains("connected"); i++) Thread.sleep(50);

            // For an outgoing call the returned map has an empty ipAddress and port 0.
            assertEquals("", call.get("ipAddress"));
            assertEquals(0, call.get("port"));
            assertEquals("100", call.get("mobileNumber"));
            assertFalse(call.get("uuid").toString().isEmpty());
            assertEquals(true, dart.call(Dart.VOIP, "endVoipCall", null).value);
            // endVoipCall sends BYE, and its final answer yields ended.
            assertEquals(List.of("connecting", "ringing", "connected", "ended"), statuses(dart));
            // sipp leaves with 0 once its call has ended with a BYE.
            assertTrue(sipp.waitFor(15, TimeUnit.SECONDS));
            assertEquals(0, sipp.exitValue());
        } finally {
            sipp.destroy();
        }
    }
}
