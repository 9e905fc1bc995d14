/*
 * Starts MainActivity under Robolectric and checks, through the Dart helper, that both method
 * channels are registered and that a notification tap sent to a running activity reaches the voip
 * channel.
 */
package com.zenrilio.atlassecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithBothChannelsAnsweringUnknownMethodsNotImplemented() {
        // setup() drives the activity through create, start and resume, so configureFlutterEngine
        // has registered both plugins.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof ZenriLioApplication);
        // The started activity was counted by the application's lifecycle callbacks.
        assertTrue(ZenriLioApplication.isInForeground());
        Dart dart = new Dart(activity);
        assertTrue(dart.call(Dart.VOIP, "unknown", null).notImplemented);
        assertTrue(dart.call(Dart.SOUND, "unknown", null).notImplemented);
    }

    @Test
    public void tapWhileRunningReachesDartAtOnceAndDismissalDoesNot() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dart dart = new Dart(controller.get());
        Bundle notification = new Bundle();
        notification.putString("b", "42");

        // The DISMISSED intent is dropped by handleTap; only the second intent may reach Dart,
        // hence exactly one call.
        controller.newIntent(new Intent().putExtra("NOTIFICATION", notification).putExtra("DISMISSED", true));
        controller.newIntent(new Intent().putExtra("NOTIFICATION", notification));

        List<MethodCall> received = dart.received();
        assertEquals(1, received.size());
        assertEquals("onMessage", received.get(0).method);
        // The bundle's keys arrive with isStartup "false" and usertapped "true" added, all values
        // as strings.
        assertEquals(Map.of("b", "42", "isStartup", "false", "usertapped", "true"), received.get(0).arguments);
    }
}
