/*
 * Gives the Firebase messaging callbacks empty bodies, so incoming messages and new tokens are
 * ignored unless a subclass overrides them.
 */
package com.obnomex.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public abstract class BaseFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public void onNewToken(String s) {
    }
}
