/*
 * Stand-in for Firebase Cloud Messaging, which cannot run here: there is no Google project and no
 * push server. A message is just its map of data.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
