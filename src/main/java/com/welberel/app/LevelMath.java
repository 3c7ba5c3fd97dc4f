package com.welberel.app;

/** Where the price stands against the levels. */
final class LevelMath {

    private LevelMath() {}

    /** The index of the level closest to bid, NaN (a range that is off) skipped; -1 when none is left. */
    static int nearest(double bid, double[] table) {
        int best = -1;
        for (int i = 0; i < table.length; i++) {
            if (Double.isNaN(table[i])) continue;
            if (best < 0 || Math.abs(table[i] - bid) < Math.abs(table[best] - bid)) best = i;
        }
        return best;
    }

    /** Where bid stands from l (0) to h (1), held inside that span. */
    static float frac(double bid, double l, double h) {
        float f = (float) ((bid - l) / (h - l));
        // NaN (an empty span) compares false and reads as 0.
        return f >= 0 ? Math.min(f, 1f) : 0f;
    }
}
