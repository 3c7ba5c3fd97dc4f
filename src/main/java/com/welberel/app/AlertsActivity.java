/*
 * Builds the alert settings screen in code: a back link, a title, then one switch for each entry
 * of Store.ALERTS, with a section header before indexes 0, 5 and 8 and a note at the end. Each
 * switch starts from the value stored in Store. Flipping it writes the new value back and, while a
 * user is logged in, sends the whole prefs through Push.sendPrefs. The views are wrapped in a
 * ScrollView, and Look.apply sets every TextView's typeface before the content is shown.
 */
package com.welberel.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/** One switch for each alert in {@link Store#ALERTS}, grouped under headers. */
public class AlertsActivity extends Activity {

    /** The label of each alert, in the order of Store.ALERTS. */
    private static final int[] LABELS = {R.string.a_sw1, R.string.a_sw3, R.string.a_sw5,
            R.string.a_sw15, R.string.a_sw60, R.string.a_pre, R.string.a_usa, R.string.a_brk,
            R.string.a_exp, R.string.a_upd};

    /**
     * Receives every view that text() and the loop add, so it must exist before text() is first
     * called.
     */
    private LinearLayout list;
    /**
     * 16 dp in pixels, set before text() first uses half of it: at density 2 it is 32, so each row
     * gets 16 px above and below.
     */
    private int pad;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context makes strings and layout direction follow the language stored
        // in Store, before any resource is read.
        super.attachBaseContext(Look.localized(base));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // localized() has already set the configuration's direction from the chosen language, so
        // choosing Arabic lays the window out right to left.
        getWindow().getDecorView().setLayoutDirection(getResources().getConfiguration().getLayoutDirection());
        Store store = new Store(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        pad = Math.round(16 * getResources().getDisplayMetrics().density);
        list.setPadding(pad, pad, pad, pad);

        text(R.string.back, 14, R.color.ink2).setOnClickListener(v -> finish());
        text(R.string.alerts, 24, R.color.ink).setTypeface(null, Typeface.BOLD);
        // LABELS is read with the same index as Store.ALERTS, so both must keep the same length
        // and order; a longer ALERTS would throw ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < Store.ALERTS.length; i++) {
            // Signals first, then the levels from "pre", then the account from "exp".
            if (i == 0) text(R.string.alerts_switch, 13, R.color.ink2);
            if (i == 5) text(R.string.alerts_levels, 13, R.color.ink2);
            if (i == 8) text(R.string.alerts_account, 13, R.color.ink2);
            String name = Store.ALERTS[i];
            Switch s = new Switch(this);
            s.setText(LABELS[i]);
            s.setTextColor(getColor(R.color.ink));
            s.setPadding(0, pad / 2, 0, pad / 2);
            s.setChecked(store.alert(name));
            // The listener is attached after setChecked, so setting the starting value neither
            // writes to Store nor sends prefs.
            s.setOnCheckedChangeListener((b, on) -> {
                store.alert(name, on);
                if (store.loggedIn()) Push.sendPrefs(store);
            });
            list.addView(s);
        }
        text(R.string.alerts_note, 13, R.color.ink2);

        ScrollView root = new ScrollView(this);
        root.addView(list);
        // Runs once all views are in the tree, because it walks the tree only once; the title
        // stays bold because its bold style was set before this call.
        Look.apply(root);
        setContentView(root);
    }

    /**
     * Adds a TextView with the given string, size in sp and color to list, and returns it so the
     * caller can add a click listener or typeface.
     */
    private TextView text(int res, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(res);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(getColor(color));
        t.setPadding(0, pad / 2, 0, pad / 2);
        list.addView(t);
        return t;
    }
}
