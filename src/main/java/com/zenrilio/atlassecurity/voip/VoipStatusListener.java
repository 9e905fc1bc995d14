package com.zenrilio.atlassecurity.voip;

import java.util.HashMap;

/** Receives each status of a call ("incoming", "connecting", "ringing", "connected", "failed", "ended"). */
public interface VoipStatusListener {
    void onStatusChanged(String status, HashMap<String, Object> data);
}
