package com.welberel.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/** How the screens look: language, typefaces, figures, motion and pills. */
final class Look {

    private Look() {}

    /** The context in the stored language and its layout direction; unchanged until one is chosen. */
    static Context localized(Context base) {
        String lang = new Store(base).lang();
        if (lang.isEmpty()) return base;
        Locale l = new Locale(lang);
        // arabic() and later formatting read the default locale.
        Locale.setDefault(l);
        Configuration c = new Configuration(base.getResources().getConfiguration());
        c.setLocale(l);
        c.setLayoutDirection(l);
        return base.createConfigurationContext(c);
    }

    static boolean arabic() {
        return "ar".equals(Locale.getDefault().getLanguage());
    }

    static Typeface regular(Context c) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    static Typeface bold(Context c) {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    /** Every TextView under v gets the regular or, where it is bold, the bold typeface. */
    static void apply(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            boolean b = t.getTypeface() != null && t.getTypeface().isBold();
            t.setTypeface(b ? bold(v.getContext()) : regular(v.getContext()));
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) apply(g.getChildAt(i));
        }
    }

    /** Tabular figures, so prices keep their width as they change. */
    static void figures(TextView t) {
        t.setFontFeatureSettings("tnum");
    }

    /** False when the system's animator duration scale is 0. */
    static boolean motion(Context c) {
        return Settings.Global.getFloat(c.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    static void pill(TextView t, int ink, int back) {
        Context c = t.getContext();
        t.setTextColor(c.getColor(ink));
        Drawable d = c.getDrawable(R.drawable.pill).mutate();
        d.setTint(c.getColor(back));
        t.setBackground(d);
    }

    /** Two decimals, Western digits in every language. */
    static String px(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
