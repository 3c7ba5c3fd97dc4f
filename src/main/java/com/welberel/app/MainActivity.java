/*
 * Drives one screen that switches between a login form, the levels-and-signals view and an update
 * wall by changing which of three sibling views is visible. A successful unlock stores the key and
 * starts an Api.Stream. Each stream callback is posted to the main thread, applied to Model, and
 * ends in render(), which repaints every widget from the model plus the connected flag. The stream
 * lives only between onStart and onStop. The literal 4 is passed to login and the stream and
 * compared with the model's version fields, so it acts as this build's version. A "qa" intent
 * extra replaces the stream with a fixed snapshot.
 */
package com.welberel.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The main screen. Everything on it comes from {@link Model} — the server,
 * the levels and the signals. This class only paints what it is given.
 */
public class MainActivity extends Activity {

    /**
     * Main-thread handler. The unlock worker and every stream callback post through it, so views
     * and the model are touched only on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Model model = new Model();
    private Store store;
    /**
     * Non-null only while a stream runs. startStream returns early when it is set, so every path
     * that ends a stream must also clear it.
     */
    private Api.Stream stream;
    private String qa;                  // QA screen name, if we were started in QA

    private View login;
    private View main;
    private View update;
    private EditText key;
    private TextView loginError;

    private boolean signalsTab;
    /**
     * Starts at -1 so the first signals() call rebuilds the list even when it is empty, and that
     * first build never counts as a single new row.
     */
    private int shownSignals = -1;      // how many log rows are on the screen now
    /**
     * NaN means there is no earlier bid to compare with, so the next price is painted without a
     * flash.
     */
    private double lastBid = Double.NaN;
    private ValueAnimator flash;
    private View levels, signalsPane;
    private TextView tabLevels, tabSignals;

    private Wave wave;
    private TextView price, bidAsk, toLine, state, banner;
    private View cardPre, cardUsa;
    private TextView validUntil, help, noSignals;
    private LinearLayout log;

    /**
     * Starts true, so before the stream reports anything the state pill depends on the feed alone.
     */
    private boolean connected = true;

    @Override
    protected void attachBaseContext(Context base) {     // before any view exists
        // The context returned by Look.localized replaces the base one, so every resource lookup
        // in this activity goes through it, including after recreate().
        super.attachBaseContext(Look.localized(base));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Any non-null value switches to canned data: onStart then skips the stream and calls
        // applyQa instead.
        qa = getIntent().getStringExtra("qa");
        // Apply the configuration's layout direction to the decor view right away.
        getWindow().getDecorView().setLayoutDirection(getResources().getConfiguration().getLayoutDirection());
        setContentView(R.layout.activity_main);
        Look.apply(findViewById(android.R.id.content));
        store = new Store(this);

        login = findViewById(R.id.login);
        main = findViewById(R.id.main);
        update = findViewById(R.id.update);

        wave = findViewById(R.id.wave);
        price = findViewById(R.id.price);
        bidAsk = findViewById(R.id.bidAsk);
        toLine = findViewById(R.id.toLine);
        state = findViewById(R.id.state);
        banner = findViewById(R.id.banner);

        tabLevels = findViewById(R.id.tabLevels);
        tabSignals = findViewById(R.id.tabSignals);
        levels = findViewById(R.id.levels);
        signalsPane = findViewById(R.id.signalsPane);

        cardPre = findViewById(R.id.cardPre);
        cardUsa = findViewById(R.id.cardUsa);
        validUntil = findViewById(R.id.validUntil);
        help = findViewById(R.id.help);
        noSignals = findViewById(R.id.noSignals);
        log = findViewById(R.id.log);
        key = findViewById(R.id.key);
        loginError = findViewById(R.id.loginError);

        for (TextView t : new TextView[]{price, bidAsk, toLine, key}) {
            Look.figures(t);
        }

        ((TextView) cardPre.findViewById(R.id.cTitle)).setText(R.string.pre);
        ((TextView) cardUsa.findViewById(R.id.cTitle)).setText(R.string.usa);
        for (View card : new View[]{cardPre, cardUsa}) {
            for (int id : new int[]{R.id.cH, R.id.cM, R.id.cL}) {
                Look.figures(card.findViewById(id));
            }
        }

        findViewById(R.id.unlock).setOnClickListener(v -> unlock());
        // The button and the keyboard's Go action both lead to unlock(). Other editor actions
        // return false, so the keyboard handles them as usual.
        key.setOnEditorActionListener((v, action, e) -> {
            if (action == EditorInfo.IME_ACTION_GO) {
                unlock();
                return true;
            }
            return false;
        });

        findViewById(R.id.needKey).setOnClickListener(v -> telegram());
        help.setOnClickListener(v -> telegram());

        findViewById(R.id.bell).setOnClickListener(v ->
                startActivity(new Intent(this, AlertsActivity.class)));

        // The update wall's button and the update banner pass different flags to Api.updatePage.
        findViewById(R.id.updateGo).setOnClickListener(v -> open(Api.updatePage(true)));
        banner.setOnClickListener(v -> {
            // Only the update banner leads anywhere.
            if (model.latestVer > 4) {
                open(Api.updatePage(false));
            }
        });

        findViewById(R.id.lang).setOnClickListener(v -> switchLanguage());
        findViewById(R.id.langLogin).setOnClickListener(v -> switchLanguage());
        tabLevels.setOnClickListener(v -> tab(false));
        tabSignals.setOnClickListener(v -> tab(true));
        // signalsTab is already false here, so this call only paints the tab styles and pane
        // visibility, without the fade.
        tab(false);

        Push.channel(this);       // the notification channel has to exist before the first message

        // The stored login flag picks the first screen. The stream itself is opened later, in
        // onStart.
        if (store.loggedIn()) showMain();
        else showLogin(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // In QA mode no stream is opened, so live data never overwrites the snapshot.
        if (store.loggedIn() && qa == null) startStream();
        if (qa != null) applyQa();
    }

    @Override
    protected void onStop() {                   // nothing in the background
        // Clearing the field lets the next onStart open a fresh stream, because startStream
        // returns early while one is held.
        if (stream != null) stream.halt();
        stream = null;
        super.onStop();
    }

    private void showLogin(String error) {
        main.setVisibility(View.GONE);
        update.setVisibility(View.GONE);
        login.setVisibility(View.VISIBLE);
        // The stored key is filled in only when the field is empty, so text the user typed
        // survives a failed attempt.
        if (key.getText().length() == 0) key.setText(store.key());
        loginError.setVisibility(error != null ? View.VISIBLE : View.GONE);
        if (error != null) loginError.setText(error);
    }

    private void unlock() {
        // Upper-casing with Locale.US gives the same key whatever the device language. An empty
        // field sends nothing.
        String key = this.key.getText().toString().trim().toUpperCase(Locale.US);
        if (key.isEmpty()) return;
        // The button stays disabled while the request runs, which blocks double submissions. Both
        // outcomes re-enable it on the UI thread.
        findViewById(R.id.unlock).setEnabled(false);

        new Thread(() -> {
            String result;
            try {
                JSONObject r = Api.login(key, store.device, 4);
                // A missing _status reads as 0, so it falls through to the reason text like any
                // other non-200 code.
                int code = r.optInt("_status");
                if (code == 200) {
                    // The key is saved only after the server accepts it.
                    store.key(key);
                    store.loggedIn(true);
                    ui.post(() -> {
                        findViewById(R.id.unlock).setEnabled(true);
                        showMain();
                        startStream();
                        Push.register(this, store);
                    });
                    return;
                }
                // 429 gets its own busy text. Any other code is explained from err and expires_at.
                // An exception thrown by the call or by parsing becomes the network error.
                result = (code == 429) ? getString(R.string.err_busy)
                        : reason(r.optString("err"), r.optLong("expires_at"));
            } catch (Exception e) {
                result = getString(R.string.err_network);
            }
            final String fin = result;
            ui.post(() -> {
                findViewById(R.id.unlock).setEnabled(true);
                showLogin(fin);
            });
        }).start();
    }

    // One reason text for both the login screen and a stream that was denied.
    private String reason(String err, long expiresAt) {
        // Any err value not listed here, including a missing field, falls to the not-found text.
        switch (err) {
            case "expired":
                return getString(R.string.err_expired, day(expiresAt));
            case "other_device":
                return getString(R.string.err_other_device);
            case "revoked":
                return getString(R.string.err_revoked);
            default:
                return getString(R.string.err_not_found);
        }
    }

    private void switchLanguage() {
        // Only the two languages alternate: Arabic goes to English, anything else goes to Arabic.
        // The choice is stored before recreate() rebuilds the activity, and it is sent to the
        // server only for a logged-in user.
        String next = Look.arabic() ? "en" : "ar";
        store.lang(next);
        Locale.setDefault(new Locale(next));
        if (store.loggedIn()) Push.sendPrefs(store);
        recreate();
    }

    private void showMain() {
        login.setVisibility(View.GONE);
        update.setVisibility(View.GONE);
        main.setVisibility(View.VISIBLE);
        // Once main is visible, render() paints at once from whatever the model already holds.
        render();
    }

    // ---- the stream ---------------------------------------------------------

    private void startStream() {
        if (stream != null) return;
        stream = new Api.Stream(store.key(), store.device, 4, new Api.Listener() {
            @Override
            public void event(String type, String data) {
                ui.post(() -> {
                    // Frames of type auth are dropped before the model sees them.
                    if ("auth".equals(type)) return;
                    try {
                        // If apply throws, render is skipped for that frame.
                        model.apply(type, data);
                    } catch (Exception ignored) {
                        return;         // one bad frame is not a reason to forget everything
                    }
                    render();
                });
            }

            @Override
            public void connected(boolean ok) {
                ui.post(() -> {
                    // A drop or reconnect only sets the flag. render turns it into the state pill,
                    // the banner and the dimmed levels.
                    connected = ok;
                    render();
                });
            }

            @Override
            public void denied(String err) {
                ui.post(() -> {
                    // Clearing the stream and the login flag means onStart will not reopen the
                    // stream until the user unlocks again. The expiry date in the message is the
                    // last value the model received.
                    stream = null;
                    store.loggedIn(false);
                    showLogin(reason(err, model.expiresAt));
                });
            }
        });
        stream.start();
    }

    // ---- rendering ----------------------------------------------------------

    private void tab(boolean signals) {
        // changed is computed before signalsTab is overwritten, and it alone decides whether the
        // fade plays.
        boolean changed = signals != signalsTab;
        signalsTab = signals;

        tabLevels.setBackgroundResource(signals ? 0 : R.drawable.seg_on);
        tabSignals.setBackgroundResource(signals ? R.drawable.seg_on : 0);
        tabLevels.setTextColor(getColor(signals ? R.color.ink2 : R.color.on_gilt));
        tabSignals.setTextColor(getColor(signals ? R.color.on_gilt : R.color.ink2));

        tabLevels.setTypeface(signals ? Look.regular(this) : Look.bold(this));
        tabSignals.setTypeface(signals ? Look.bold(this) : Look.regular(this));

        (signals ? levels : signalsPane).setVisibility(View.GONE);
        View shown = signals ? signalsPane : levels;
        shown.setVisibility(View.VISIBLE);

        // Only a real switch animates.
        if (changed && Look.motion(this)) {
            shown.setAlpha(0f);
            shown.animate().alpha(1f).setDuration(150).start();
        }
    }

    private void render() {
        // Nothing is painted while the login screen is up, so stream frames that arrive then only
        // update the model.
        if (main.getVisibility() != View.VISIBLE && update.getVisibility() != View.VISIBLE) return;

        // The update wall: a build below the minimum does not see the levels.
        if (model.minVer > 4) {
            main.setVisibility(View.GONE);
            update.setVisibility(View.VISIBLE);
            return;
        }

        // Exactly one of open, closed and dead is true. Example: feed "live" with connected false
        // gives dead, so the pill reads offline in sell colors, the wave is muted and the levels
        // are dimmed.
        boolean open = "live".equals(model.feed) && connected;
        boolean closed = "closed".equals(model.feed) && connected;
        boolean dead = !open && !closed;

        int stateText = open ? R.string.state_live : closed ? R.string.state_closed : R.string.state_offline;
        int ink = open ? R.color.live : closed ? R.color.ink_mid : R.color.sell;
        int back = open ? R.color.live_bg : closed ? R.color.track : R.color.sell_bg;
        state.setText("● " + getString(stateText));
        Look.pill(state, ink, back);

        wave.setMuted(dead);
        double[] table = model.levels();

        if (model.hasPrice) {
            price.setText(Look.px(model.bid));
            flash(dead);
            bidAsk.setText(getString(R.string.bid_ask,
                    Look.px(model.bid), Look.px(model.ask)));
            // A negative result means no line to point at. Otherwise names[n] labels the line, so
            // the order of names must match the order of model.levels(): Pre high, mid, low, then
            // USA high, mid, low. Example: bid 4168.42 and table[n] 4172.58 give up, a distance of
            // 4.16 and a buy-tinted up arrow.
            int n = LevelMath.nearest(model.bid, table);
            if (n >= 0) {
                String[] names = {"Pre " + getString(R.string.high), "Pre " + getString(R.string.mid),
                        "Pre " + getString(R.string.low), "USA " + getString(R.string.high),
                        "USA " + getString(R.string.mid), "USA " + getString(R.string.low)};
                boolean up = table[n] > model.bid;
                toLine.setText(getString(R.string.to_line, Look.px(Math.abs(table[n] - model.bid)), names[n]));
                toLine.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        tinted(up ? R.drawable.ic_up : R.drawable.ic_down, up ? R.color.buy : R.color.sell),
                        null, null, null);
            } else {
                toLine.setText(R.string.levels_at);
                toLine.setCompoundDrawablesRelative(null, null, null, null);
            }
        } else {
            price.setText("—");
            price.setTextColor(getColor(R.color.ink2));
            lastBid = Double.NaN;           // no previous price to flash against
            bidAsk.setText(R.string.waiting_price);
            toLine.setText("");
            toLine.setCompoundDrawablesRelative(null, null, null, null);
        }

        card(cardPre, model.pre, R.string.ready_pre);
        card(cardUsa, model.usa, R.string.ready_usa);
        levels.setAlpha(dead ? 0.6f : 1f);          // the last numbers stay, but dimmed

        signals();

        // The tab label shows the signal count only when there is at least one signal.
        int n = model.sw.size();
        tabSignals.setText(n == 0 ? getString(R.string.tab_signals) : getString(R.string.tab_signals_n, Integer.toString(n)));

        // The checks run in priority order. A lost connection hides every other banner, an offline
        // feed beats an update notice, and a closed market shows only when nothing else applies.
        // Only the update banner gets the download suffix and, through its click listener, leads
        // anywhere.
        if (!connected) {
            banner(R.string.banner_retry, R.color.ink2, R.color.track, false);
        } else if ("offline".equals(model.feed)) {
            banner(R.string.banner_offline, R.color.err_ink, R.color.err_bg, false);
        } else if (model.latestVer > 4) {
            banner(R.string.banner_update, R.color.on_gilt, R.color.gilt, true);
        } else if ("closed".equals(model.feed)) {
            banner(R.string.banner_closed, R.color.ink2, R.color.track, false);
        } else {
            banner.setVisibility(View.GONE);
        }

        // An expiry of 0 or less leaves the line empty.
        validUntil.setText(model.expiresAt > 0 ? getString(R.string.valid_until, day(model.expiresAt)) : "");
        // An empty contact falls back to a fixed name, the same one telegram() uses.
        help.setText(getString(R.string.help, model.contact.isEmpty() ? "support_contact" : model.contact));
    }

    // The price flashes only on a real move and only while the feed is live.
    // Green on a rise, red on a fall. With motion reduced it is simply painted.
    private void flash(boolean dead) {
        // lastBid is updated on every call, so the next comparison is made against this bid.
        double before = lastBid;
        lastBid = model.bid;
        int rest = getColor(dead ? R.color.ink2 : R.color.ink);

        // Example: before 4168.42 and bid 4168.66 on a live feed is a rise, so the text fades from
        // the buy color to the resting ink over 400 ms. A dead feed, no earlier bid, an unchanged
        // bid or reduced motion paint the resting color directly, unless a flash is still running,
        // which is left to finish.
        if (dead || Double.isNaN(before) || before == model.bid || !Look.motion(this)) {
            // A dead feed cancels any running flash first, so the next line finds it stopped and
            // paints the muted color.
            if (dead && flash != null) flash.cancel();
            if (flash == null || !flash.isRunning()) price.setTextColor(rest);
            return;
        }
        // The previous flash is cancelled before a new one starts, so two animators never fight
        // over the text color.
        if (flash != null) flash.cancel();
        flash = ValueAnimator.ofArgb(
                getColor(model.bid > before ? R.color.buy : R.color.sell), rest);
        flash.setDuration(400);
        flash.addUpdateListener(a -> price.setTextColor((int) a.getAnimatedValue()));
        flash.start();
    }

    private void banner(int text, int ink, int back, boolean update) {
        banner.setVisibility(View.VISIBLE);
        // Only when update is true is the download label appended after a separator.
        banner.setText(getString(text) + (update ? "  ·  " + getString(R.string.download) : ""));
        Look.pill(banner, ink, back);
    }

    /**
     * Paints one level card. When the level is off, only the waiting text shows and the method
     * returns before the numbers, so the hidden fields keep their previous values.
     */
    private void card(View c, Model.Level level, int waiting) {
        TextView stateV = c.findViewById(R.id.cState);
        TextView wait = c.findViewById(R.id.cWait);
        RangeBar bar = c.findViewById(R.id.cBar);

        stateV.setVisibility(level.on ? View.VISIBLE : View.GONE);
        bar.setVisibility(level.on ? View.VISIBLE : View.GONE);
        c.findViewById(R.id.cNums).setVisibility(level.on ? View.VISIBLE : View.GONE);
        wait.setVisibility(level.on ? View.GONE : View.VISIBLE);
        if (!level.on) {
            wait.setText(waiting);
            return;
        }

        ((TextView) c.findViewById(R.id.cH)).setText(Look.px(level.h));
        ((TextView) c.findViewById(R.id.cM)).setText(Look.px(level.mid()));
        ((TextView) c.findViewById(R.id.cL)).setText(Look.px(level.l));
        // -1f is passed when there is no price yet.
        bar.set(model.hasPrice ? LevelMath.frac(model.bid, level.l, level.h) : -1f);

        // Broken in both directions takes precedence over either single direction.
        if (level.up && level.dn) {
            stateV.setText(R.string.broken_both);
            Look.pill(stateV, R.color.ink, R.color.track);
        } else if (level.up) {
            stateV.setText("▲ " + getString(R.string.broken_up));
            Look.pill(stateV, R.color.buy, R.color.buy_bg);
        } else if (level.dn) {
            stateV.setText("▼ " + getString(R.string.broken_down));
            Look.pill(stateV, R.color.sell, R.color.sell_bg);
        } else {
            stateV.setText(R.string.holding);
            Look.pill(stateV, R.color.ink2, R.color.track);
        }
    }

    // ---- signals ------------------------------------------------------------

    // The list is rebuilt only when its size changes. If it grew by exactly one,
    // the first row is treated as new and slides in.
    private void signals() {
        int n = model.sw.size();
        noSignals.setVisibility(n == 0 ? View.VISIBLE : View.GONE);

        // Example: 2 rows shown and 3 in the model gives added true. Going from -1 to 3 on the
        // first render, or from 3 to 2, rebuilds without any animation.
        int last = shownSignals;
        if (n == last) return;
        boolean added = last >= 0 && n == last + 1;
        shownSignals = n;

        log.removeAllViews();
        LayoutInflater li = LayoutInflater.from(this);
        // One formatter serves the whole rebuild and shows times in the device time zone. s.t is
        // in seconds, and it is multiplied by 1000L as a long.
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
        hm.setTimeZone(TimeZone.getDefault());

        for (int i = 0; i < n; i++) {
            Model.Signal s = model.sw.get(i);
            View row = li.inflate(R.layout.item_signal, log, false);
            Look.apply(row);
            TextView side = row.findViewById(R.id.sSide);
            TextView tf = row.findViewById(R.id.sTf);
            TextView time = row.findViewById(R.id.sTime);
            TextView entry = row.findViewById(R.id.sEntry);
            GridLayout detail = row.findViewById(R.id.sDetail);

            side.setText((s.buy ? "▲ " : "▼ ") + getString(s.buy ? R.string.buy : R.string.sell));
            Look.pill(side, s.buy ? R.color.buy : R.color.sell, s.buy ? R.color.buy_bg : R.color.sell_bg);
            tf.setText(s.tf);
            time.setText(hm.format(new Date(s.t * 1000L)));
            entry.setText(Look.px(s.entry));
            for (TextView t : new TextView[]{time, entry}) Look.figures(t);

            cell(detail, getString(R.string.sl), s.sl);
            // The stop is always the first cell. Each target follows as a labelled cell numbered
            // from 1.
            for (int j = 0; j < s.tp.length; j++) {
                cell(detail, getString(R.string.tp_n, Integer.toString(j + 1)), s.tp[j]);
            }

            // Tapping a row shows or hides its stop and targets.
            row.setOnClickListener(v -> detail.setVisibility(
                    detail.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));

            log.addView(row);

            // Only the first row, and only when it is new, slides in.
            if (i == 0 && added && Look.motion(this)) {
                // The new row starts 12 dp higher and invisible, then eases into place over 260
                // ms.
                row.setTranslationY(-dp(12));
                row.setAlpha(0f);
                row.animate().translationY(0).alpha(1f).setDuration(260)
                        .setInterpolator(new PathInterpolator(.22f, 1f, .36f, 1f))
                        .start();
            }
        }
    }

    /**
     * Builds one detail cell: the label on the first line, smaller and in the secondary ink, and
     * the value below it in the main ink.
     */
    private void cell(GridLayout grid, String label, double value) {
        TextView t = new TextView(this);
        SpannableString s = new SpannableString(label + "\n" + Look.px(value));
        s.setSpan(new RelativeSizeSpan(0.8f), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(getColor(R.color.ink2)), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        t.setText(s);
        t.setTextColor(getColor(R.color.ink));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        t.setTypeface(Look.regular(this));
        Look.figures(t);
        t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        t.setPadding(dp(2), dp(4), dp(8), dp(4));

        // Zero width with a column weight of 1 makes the cells share the grid row's width equally.
        GridLayout.LayoutParams p = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
        p.width = 0;
        p.setMargins(dp(3), dp(3), dp(3), dp(3));
        grid.addView(t, p);
    }

    private int dp(int v) {
        // Example: 12 dp at density 2.75 is 33 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private Drawable tinted(int res, int color) {
        // mutate gives this drawable its own state, so the tint does not carry over to other users
        // of the same resource.
        Drawable d = getDrawable(res).mutate();
        d.setTint(getColor(color));
        return d;
    }

    // The date is wrapped in FSI/PDI so it keeps its left-to-right order inside RTL text.
    private static String day(long epochSec) {
        // epochSec is multiplied as a long. The date is formatted in the default time zone with
        // Locale.US, so its digits stay Latin.
        return "\u2066" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(epochSec * 1000L)) + "\u2069";
    }

    private void telegram() {
        // Opens a chat link built from the contact name, with the same fallback as the help text.
        open("https://t.me/" + (model.contact.isEmpty() ? "support_contact" : model.contact));
    }

    private void open(String url) {
        // With no app to handle the URL, startActivity throws ActivityNotFoundException. It is
        // swallowed, so the tap does nothing.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
        }
    }

    // ---- QA -----------------------------------------------------------------
    //
    // Fills the model with a fixed snapshot, then switches to the named QA state.

    private void applyQa() {
        try {
            // The snapshot's times are relative to now: signals 90 and 10 minutes ago and an
            // expiry 29 days ahead, so the screen looks current whenever it is opened.
            model.apply("snap", "{" +
                    "\"price\":{\"bid\":4168.42,\"ask\":4168.66}," +
                    "\"pre\":{\"on\":1,\"h\":4176.95,\"l\":4139.24,\"up\":1,\"dn\":0}," +
                    "\"usa\":{\"on\":1,\"h\":4172.58,\"l\":4159.18,\"up\":0,\"dn\":0}," +
                    "\"sw\":[{\"t\":" + (System.currentTimeMillis() / 1000 - 5400) + ",\"tf\":\"15M\",\"side\":\"SELL\",\"entry\":4171.10,\"sl\":4175.80,\"tp\":[4166.2,4162.9,4158.0]}," +
                    "{\"t\":" + (System.currentTimeMillis() / 1000 - 600) + ",\"tf\":\"5M\",\"side\":\"BUY\",\"entry\":4167.35,\"sl\":4163.10,\"tp\":[4170.4,4172.6,4176.9,4181.2]}]," +
                    "\"feed\":\"live\",\"expires_at\":" + (System.currentTimeMillis() / 1000 + 86400 * 29) + "," +
                    "\"contact\":\"support_contact\",\"latest_ver\":0,\"min_ver\":0}");

            // Cases that return show their own screen. The rest only adjust the model and then
            // reach showMain, as does an unknown name or any exception.
            switch (qa) {
                case "update_required":
                    model.apply("ver", "{\"latest_ver\":99,\"min_ver\":99}");
                    break;
                case "update_available":
                    model.apply("ver", "{\"latest_ver\":99,\"min_ver\":0}");
                    break;
                case "closed":
                    model.apply("feed", "\"closed\"");
                    break;
                case "offline":
                    model.apply("feed", "\"offline\"");
                    break;
                case "retry":
                    // retry changes only the local flag, so render shows the reconnect banner and
                    // the offline pill.
                    connected = false;
                    break;
                case "no_levels":
                    model.apply("pre", "{\"on\":0}");
                    model.apply("usa", "{\"on\":0}");
                    model.apply("swlist", "[]");
                    break;
                case "usa_broken_down":
                    model.apply("usa", "{\"on\":1,\"h\":4172.58,\"l\":4159.18,\"up\":0,\"dn\":1}");
                    break;
                case "expired":
                    // The expiry passed is one day in the past.
                    showLogin(reason("expired", System.currentTimeMillis() / 1000 - 86400));
                    return;
                case "other_device":
                    showLogin(reason("other_device", 0));
                    return;
                case "login":
                    showLogin(null);
                    return;
                case "alerts":
                    showMain();
                    // The main screen is shown first, so it sits underneath when the alerts screen
                    // opens on top.
                    startActivity(new Intent(this, AlertsActivity.class));
                    return;
                case "signals":
                    showMain();
                    tab(true);
                    // Open the first row's details.
                    if (log.getChildCount() > 0) log.getChildAt(0).performClick();
                    return;
            }
        } catch (Exception ignored) {
        }
        showMain();
    }
}
