/*
 * Lets Dart play the app's bundled sounds and open the system settings page of a notification
 * channel. register must run before any call, because it stores the Context both operations use.
 * Sound names map to raw resources through soundResId, and each MediaPlayer releases itself when
 * playback ends.
 */
package com.zenrilio.atlassecurity.sound;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.provider.Settings;

import com.zenrilio.atlassecurity.R;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class SoundPlayerPlugin implements MethodChannel.MethodCallHandler {
    private static MethodChannel channel;
    private static Context context;

    // Maps the sound name stored by the app to the R.raw resource id.
    static int soundResId(String name) {
        // Unknown names and "door_bell.wav" both give the door bell. Only "none" gives 0, which
        // playSound treats as silence.
        switch (name) {
            case "buzzer.wav":
                return R.raw.buzzer;
            case "tone.wav":
                return R.raw.tone;
            case "panic_activate.wav":
                return R.raw.panic_activate;
            case "panic_fail.wav":
                return R.raw.panic_fail;
            case "call_alarm.wav":
                return R.raw.call_alarm;
            case "none":
                return 0;
            case "panic_request.wav":
                return R.raw.panic_request;
            case "door_bell.wav":
            default:
                return R.raw.door_bell;
        }
    }

    public static void register(FlutterEngine engine, Context ctx) {
        channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "plugin:oryx:sound_player");
        context = ctx;
        channel.setMethodCallHandler(new SoundPlayerPlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("play")) {
            String soundName = call.argument("soundName");
            playSound(soundName);
        } else if (call.method.equals("openAndroidSettingsSounds")) {
            String channelId = call.argument("channelId");
            openChannelSettings(channelId);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Only Android 8 and later have channel settings, so older versions do nothing. NEW_TASK is
     * needed because the stored context need not be an Activity. An app cannot change a channel's
     * sound after creating it, so this screen is where the user picks another one.
     */
    void openChannelSettings(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    void playSound(String name) {
        int soundResId = soundResId(name);
        // MediaPlayer.create also returns null when the resource cannot be prepared, so the check
        // below covers that case too.
        MediaPlayer player = soundResId == 0 ? null : MediaPlayer.create(context, soundResId);
        // "none" has no resource, so there is nothing to play.
        if (player == null) {
            return;
        }
        // Releasing on completion frees the player's native resources, since nothing else keeps a
        // reference to it.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
