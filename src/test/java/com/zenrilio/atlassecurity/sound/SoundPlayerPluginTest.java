/*
 * Checks SoundPlayerPlugin through its Dart channel: play must start a media player only for sound
 * names mapped to a raw resource, and openAndroidSettingsSounds must open the notification
 * settings of the given channel.
 */
package com.zenrilio.atlassecurity.sound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.zenrilio.atlassecurity.Dart;
import com.zenrilio.atlassecurity.MainActivity;
import com.zenrilio.atlassecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerPluginTest {
    /**
     * JUnit builds a new instance per test, so each test gets a freshly started activity.
     */
    private final Dart dart = new Dart(Robolectric.buildActivity(MainActivity.class).setup().get());

    @Test
    public void playPlaysTheChosenSoundAndNoneNothing() throws Exception {
        // The host knows the app's raw sounds, as a device does.
        for (Field sound : R.raw.class.getFields()) {
            // Robolectric's media player prepares only sources with registered info; each raw
            // resource URI gets a 100 ms duration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.zenrilio.atlassecurity/"
                    + sound.getInt(null)), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player the plugin creates is collected so its state can be read afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        dart.call(Dart.SOUND, "play", Map.of("soundName", "buzzer.wav"));
        dart.call(Dart.SOUND, "play", Map.of("soundName", "none"));
        dart.call(Dart.SOUND, "play", Map.of("soundName", "siren.wav"));

        List<Integer> playing = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) playing.add(player.getSourceResId());
        }
        // buzzer.wav plays R.raw.buzzer, none starts nothing, and siren.wav plays R.raw.door_bell.
        assertEquals(List.of(R.raw.buzzer, R.raw.door_bell), playing);
    }

    @Test
    public void openAndroidSettingsSoundsOpensTheChannelsSettings() {
        dart.call(Dart.SOUND, "openAndroidSettingsSounds", Map.of("channelId", "AlarmTest"));

        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.zenrilio.atlassecurity", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The channelId argument is passed through unchanged as the intent's channel extra.
        assertEquals("AlarmTest", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
}
