package com.welberel.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * App state, updated in place from streamed events. {@link #apply} takes
 * one event's name and its raw JSON body.
 *
 * No Android types here.
 */
final class Model {
    final Level pre = new Level();
    final Level usa = new Level();
    final List<Signal> sw = new ArrayList<>();

    double bid;
    double ask;
    boolean hasPrice;

    String feed = "offline";
    long expiresAt;

    String contact = "";
    int latestVer;
    int minVer;

    /** Update one piece of state from a streamed event. Unknown events
     *  are ignored. Throws on a malformed body. */
    void apply(String kind, String raw) throws Exception {
        switch (kind) {
            case "swlist": list(new JSONArray(raw)); break;
            // Inserted at index 0 so the newest signal comes first, matching the reversed order
            // that list() builds.
            case "sw": sw.add(0, Signal.of(new JSONObject(raw))); break;
            case "pre": pre.set(new JSONObject(raw)); break;
            case "usa": usa.set(new JSONObject(raw)); break;
            case "ver": ver(new JSONObject(raw)); break;
            // The body is one bare JSON value. A quoted string loses its quotes, and a number or
            // boolean becomes its text.
            case "feed": feed = String.valueOf(new JSONTokener(raw).nextValue()); break;
            case "snap":
                JSONObject s = new JSONObject(raw);
                price(s.optJSONObject("price"));
                if (s.optJSONObject("pre") != null) pre.set(s.getJSONObject("pre"));
                if (s.optJSONObject("usa") != null) usa.set(s.getJSONObject("usa"));
                list(s.optJSONArray("sw"));    // null clears the list
                // A snapshot without feed or expires_at resets them to "offline" and 0. They do
                // not keep their previous values.
                feed = s.optString("feed", "offline");
                expiresAt = s.optLong("expires_at");
                // Reads contact and versions from the snapshot's top level. Absent keys keep their
                // current values.
                ver(s);
                break;
            case "price": price(new JSONObject(raw)); break;
            default: break;
        }
    }

    private void price(JSONObject p) {
        // A price without bid is ignored, so hasPrice and the old numbers stay. A missing ask
        // reads as NaN.
        if (p == null || !p.has("bid")) return;
        bid = p.optDouble("bid");
        ask = p.optDouble("ask");
        hasPrice = true;
    }

    /** Stores the received list in reverse order; new signals from
     *  {@code sw} events are then added at the front. */
    private void list(JSONArray a) {
        sw.clear();
        if (a == null) return;
        // Walks backwards, so a received [A, B, C] is stored as C, B, A.
        for (int i = a.length() - 1; i >= 0; i--) sw.add(Signal.of(a.optJSONObject(i)));
    }

    private void ver(JSONObject o) {
        // Each key falls back to its current value, so a partial body changes only what it
        // carries.
        contact = o.optString("contact", contact);
        latestVer = o.optInt("latest_ver", latestVer);
        minVer = o.optInt("min_ver", minVer);
    }

    /** {@code [pH, pM, pL, uH, uM, uL]} with NaN where a range is off. */
    double[] levels() {
        // The order is fixed: indexes 0 to 2 are pre and 3 to 5 are usa.
        return new double[] {
                pre.on ? pre.h : Double.NaN,
                pre.on ? pre.mid() : Double.NaN,
                pre.on ? pre.l : Double.NaN,
                usa.on ? usa.h : Double.NaN,
                usa.on ? usa.mid() : Double.NaN,
                usa.on ? usa.l : Double.NaN,
        };
    }

    static final class Level {
        boolean on;
        boolean up;
        boolean dn;
        double h;
        double l;

        /**
         * For example, h 2350 and l 2340 give 2345.
         */
        double mid() { return (h + l) / 2.0; }

        void set(JSONObject o) {
            // Missing flags read as 0, so they are false. Missing h and l read as 0.
            on = o.optInt("on") != 0;
            up = o.optInt("up") != 0;
            dn = o.optInt("dn") != 0;
            h = o.optDouble("h", 0);
            l = o.optDouble("l", 0);
        }
    }

    static final class Signal {
        long t;
        String tf;
        boolean buy;
        double entry;
        double sl;
        double[] tp;

        static Signal of(JSONObject o) {
            Signal g = new Signal();
            g.t = o.optLong("t");
            g.tf = o.optString("tf");
            // Anything other than exactly "BUY", including a missing side, counts as a sell.
            g.buy = "BUY".equals(o.optString("side"));
            g.entry = o.optDouble("entry", 0);
            g.sl = o.optDouble("sl", 0);
            JSONArray t = o.optJSONArray("tp");
            // A missing tp gives an empty array, never null.
            g.tp = new double[t == null ? 0 : t.length()];
            // Entries that are not numbers become NaN.
            for (int i = 0; i < g.tp.length; i++) g.tp[i] = t.optDouble(i);
            return g;
        }
    }
}
