package com.welberel.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * The FCM token and alert preferences reaching the server, and the
 * notification channel alerts are posted on.
 */
public class Push extends FirebaseMessagingService {

    static final String CHANNEL = "alerts";

    /** Creates the alerts channel (API 26+). */
    static void channel(Context c) {
        // Channels do not exist below API 26, and notifications there are posted without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                c.getString(R.string.alerts), NotificationManager.IMPORTANCE_HIGH);
        // Once a channel exists, the user's changes to its importance are kept. Changing
        // IMPORTANCE_HIGH here does not affect existing installs.
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /** Ask for the notification permission (API 33+), fetch the token and
     *  upload the prefs with it. */
    static void register(final Activity a, final Store s) {
        // The permission result is not awaited. The token is fetched whether or not the user
        // grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            a.requestPermissions(
                    new String[]{ "android.permission.POST_NOTIFICATIONS" }, 7);
        }
        try {
            // The prefs are uploaded only when the token arrives. If the fetch fails, nothing is
            // sent.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(tok -> {
                s.fcm(tok);
                sendPrefs(s);
            });
        } catch (IllegalStateException e) {
            // Firebase is not available; send the prefs with the stored token.
            sendPrefs(s);
        }
    }

    static void sendPrefs(final Store s) {
        // The network call runs off the calling thread. Each call starts its own thread, so two
        // uploads are not ordered.
        new Thread(() -> {
            try {
                Api.prefs(s.key(), s.device, s.fcm(),
                        Look.arabic() ? "ar" : "en", s.alertsOn());
            } catch (Exception ignored) {
                // Best effort: failures are silent.
            }
        }).start();
    }

    @Override
    public void onNewToken(String tok) {
        Store s = new Store(this);
        // The token is stored even when signed out, so a later sendPrefs can carry it.
        s.fcm(tok);
        if (s.loggedIn()) sendPrefs(s);
    }
}
