package com.welberel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * The gold contour across the top of the screen: a gradient-filled body
 * with a thin stroke along its lower edge.
 */
public final class Wave extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path body = new Path();
    private final Path edge = new Path();

    private boolean muted;

    /** Space kept between the shape and the bottom edge, in dp. */
    private static final float LIFT = 26f;

    public Wave(final Context c, final AttributeSet a) {
        super(c, a);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(1.2f * getResources().getDisplayMetrics().density);
    }

    /** Muted draws the shape in dimmer colours. */
    void setMuted(final boolean on) {
        // Skipped when unchanged, to avoid rebuilding the shader.
        if (on == muted) return;
        muted = on;
        // Uses the current size. Before the first layout this is 0 by 0, which shade() guards
        // against.
        shade(getWidth(), getHeight());
        invalidate();
    }

    @Override protected void onMeasure(final int wi, final int he) {
        // There is no natural height. An unspecified height measures as 0, so the layout must size
        // this view.
        setMeasuredDimension(getDefaultSize(0, wi), resolveSize(0, he));
    }

    @Override protected void onSizeChanged(final int wi, final int he, final int ow, final int oh) {
        // The shape is laid out on a 240-unit-wide grid; s scales the
        // vertical design units to pixels.
        final float u = wi / 240f;
        // The value is pixels per design unit. For example, density 2 gives s = 1.3.
        final float s = getResources().getDisplayMetrics().density * 0.65f;
        // Puts design y 176 exactly LIFT dp above the bottom. For example, he 400 and density 2
        // give base = 400 - 52 - 98.8 = 249.2, and y(176) = 348.
        final float base = he - LIFT * getResources().getDisplayMetrics().density - 76 * s;
        body.reset();
        body.moveTo(0, 0);
        body.lineTo(wi, 0);
        body.lineTo(wi, y(136, base, s));
        // 176 is only a control point. A Bézier curve stays inside its control hull, so the body
        // never dips below y(176).
        body.cubicTo(u * 192, y(108, base, s),  u * 164, y(176, base, s), u * 106, y(161, base, s));
        body.cubicTo(u * 58, y(149, base, s), u * 38, y(108, base, s), 0, y(128, base, s));
        body.close();

        edge.reset();
        // The stroke is a separate path with its own points, not the body's outline. Changing one
        // does not move the other.
        edge.moveTo(0, y(147, base, s));
        edge.cubicTo(u * 48, y(118, base, s), u * 78, y(171, base, s), u * 134, y(166, base, s));
        edge.cubicTo(u * 182, y(162, base, s), u * 206, y(127, base, s), wi, y(137, base, s));

        shade(wi, he);
    }

    private void shade(final int wi, final int he) {
        // The gradient runs diagonally from corner to corner. Math.max keeps its end apart from
        // its start when the size is 0.
        fill.setShader(new LinearGradient(
                0, 0, Math.max(wi, 1), Math.max(he, 1),
                muted ? 0x47_9A_94_88 : 0x6B_F6_DC_8A,
                muted ? 0x14_4A_47_40 : 0x1F_8A_6A_1F,
                Shader.TileMode.CLAMP));
        line.setColor(muted ? 0x33_9A_94_88 : 0x99_E8_C2_5A);
    }

    @Override protected void onDraw(final Canvas cv) {
        // Mirror the shape in right-to-left layouts.
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            // Flips around the horizontal centre, so the path coordinates stay the same in both
            // directions.
            cv.scale(-1f, 1f, getWidth() / 2f, 0f);
        }
        cv.drawPath(body, fill);
        cv.drawPath(edge, line);
    }

    /** Maps a design y, where 100 sits at {@code base}, to pixels. */
    private static float y(final float d, final float base, final float s) {
        // For example, with base 249.2 and s 1.3, d 136 maps to 249.2 + 36 * 1.3 = 296.
        return base + (d - 100f) * s;
    }
}
