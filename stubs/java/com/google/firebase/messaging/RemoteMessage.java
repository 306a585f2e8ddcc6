/*
 * Stand-in for Google's com.google.firebase.messaging.RemoteMessage (see FirebaseMessagingService
 * here): a push message made from the extras that delivered it. Its data are the extras that are
 * not the transport's own ("google.*", "gcm.*", "from", "message_type", "collapse_key"); its sent
 * time is "google.sent_time" in milliseconds, 0 when absent.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key"))
                data.put(key, (String) value);
        }
        return data;
    }

    public long getSentTime() {
        Object value = bundle.get("google.sent_time");
        if (value instanceof Long)
            return (Long) value;
        try {
            return value == null ? 0 : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
