/*
 * Relays every new Firebase messaging token to listeners inside this app as a local broadcast.
 */
package com.branefen.services;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        broadcastToken(token);
    }

    private void broadcastToken(String token) {
        // Receivers must register for this exact action string and read the token from the "token"
        // extra.
        Intent intent = new Intent("firebase-token");
        intent.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
