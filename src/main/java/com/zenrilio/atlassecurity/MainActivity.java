package com.zenrilio.atlassecurity;

import android.content.Intent;
import android.os.Bundle;

import com.zenrilio.atlassecurity.firebase.VoipPushPlugin;
import com.zenrilio.atlassecurity.sound.SoundPlayerPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers both Dart channels on the Flutter engine and passes notification taps to Dart: a tap
 * that started the app is held until Dart registers, a later one is sent at once.
 */
public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        VoipPushPlugin.register(flutterEngine, getApplicationContext(), this);
        SoundPlayerPlugin.register(flutterEngine, getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleTap(true, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleTap(false, intent);
    }

    private void handleTap(boolean isStartup, Intent intent) {
        Bundle bundle = intent.getBundleExtra("NOTIFICATION");
        // The delete intent of a notification carries DISMISSED: that is no tap.
        if (bundle != null && !intent.getBooleanExtra("DISMISSED", false))
            VoipPushPlugin.handleTap(isStartup, bundle);
    }
}
