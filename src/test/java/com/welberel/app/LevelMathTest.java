/*
 * Unit tests with fixed numbers for three pieces of code: LevelMath.nearest skipping NaN entries,
 * LevelMath.frac held to 0..1, and Look.px giving two decimals under an Arabic default locale.
 */
package com.welberel.app;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class LevelMathTest {

    private static final double NaN = Double.NaN;

    @Test
    public void nearestSkipsRangesThatAreOff() {
        // 4160 is 1.91 from 4158.09 and 16.95 from 4176.95, so index 1 wins; a NaN entry is never
        // picked.
        double[] table = {4176.95, 4158.09, 4139.24, NaN, NaN, NaN};
        assertEquals(1, LevelMath.nearest(4160, table));
        assertEquals(0, LevelMath.nearest(5000, table));
        assertEquals(2, LevelMath.nearest(4000, table));
        assertEquals(4, LevelMath.nearest(4163, new double[]{NaN, NaN, NaN, 4172.58, 4165.88, 4159.18}));
        assertEquals(-1, LevelMath.nearest(4160, new double[]{NaN, NaN, NaN, NaN, NaN, NaN}));
    }

    @Test
    public void fracIsHeldInsideTheRange() {
        // (4145 - 4140) / (4160 - 4140) = 0.25. An empty span, 4140 to 4140, gives NaN, which frac
        // reads as 0.
        assertEquals(0.25f, LevelMath.frac(4145, 4140, 4160), 1e-6);
        assertEquals(0f, LevelMath.frac(4100, 4140, 4160), 0);
        assertEquals(1f, LevelMath.frac(4200, 4140, 4160), 0);
        assertEquals(0f, LevelMath.frac(4140, 4140, 4140), 0);
    }

    @Test
    public void pricesHaveTwoDecimalsAndWesternDigits() {
        Locale before = Locale.getDefault();
        // Checks that px ignores the default locale; the previous default is restored in finally.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            // 4168.4249 rounds down to 4168.42, and 4.166 rounds up to 4.17.
            assertEquals("4168.42", Look.px(4168.4249));
            assertEquals("4.17", Look.px(4.166));
            assertEquals("0.00", Look.px(0));
        } finally {
            Locale.setDefault(before);
        }
    }
}
