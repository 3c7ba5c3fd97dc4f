package com.welberel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Local state in private shared preferences. Instances are cheap and all
 * read the same file.
 */
final class Store {

    private final SharedPreferences sp;

    /** The device id sent alongside the key. */
    final String device;

    Store(final Context c) {
        // Every instance opens this same file. Writes through one instance are visible to all.
        sp = c.getSharedPreferences("sabika", Context.MODE_PRIVATE);
        // Read once when the instance is created.
        device = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    String key() { return sp.getString("key", ""); }

    /**
     * apply() writes to disk later, but the next read through any instance already sees the new
     * value.
     */
    void key(final String s) { sp.edit().putString("key", s).apply(); }

    /** Signed in only while the flag is set and a key is stored. */
    boolean loggedIn() { return sp.getBoolean("in", false) && !key().isEmpty(); }

    void loggedIn(final boolean in) { sp.edit().putBoolean("in", in).apply(); }

    /** The reader's alert switches. On by default. */
    boolean alert(final String name) { return sp.getBoolean("a_" + name, true); }

    void alert(final String name, final boolean on) {
        sp.edit().putBoolean("a_" + name, on).apply();
    }

    /**
     * The upload lists the switches in this order. Each name is also stored under the key "a_" +
     * name.
     */
    static final String[] ALERTS =
            {"sw1", "sw3", "sw5", "sw15", "sw60", "pre", "usa", "brk", "exp", "upd"};

    /** The switches that are on, as the prefs upload lists them. */
    List<String> alertsOn() {
        List<String> on = new ArrayList<>();
        for (final String a : ALERTS) if (alert(a)) on.add(a);
        return on;
    }

    /** The reader's language choice. Empty until they have chosen. */
    String lang() { return sp.getString("lang", ""); }

    void lang(final String code) { sp.edit().putString("lang", code).apply(); }

    /** The FCM registration token. */
    String fcm() { return sp.getString("fcm", ""); }

    /**
     * Reads as empty until a token has been stored.
     */
    void fcm(final String tok) { sp.edit().putString("fcm", tok).apply(); }
}
