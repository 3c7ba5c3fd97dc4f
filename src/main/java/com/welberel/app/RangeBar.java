package com.welberel.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Where the price stands inside a range, 0% to 100%, drawn as a track
 * with a dot on it. No percentage number is drawn.
 */
public final class RangeBar extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The fraction drawn right now, animated toward the next value. */
    private float shown = -1;
    private ValueAnimator slide;

    private final float dp;

    public RangeBar(Context c, AttributeSet a) {
        super(c, a);
        dp = getResources().getDisplayMetrics().density;
        track.setColor(c.getColor(R.color.track));
        dot.setColor(c.getColor(R.color.gilt));
        // & binds before |. The gilt RGB is kept and its alpha replaced by 0x40, about 25%.
        glow.setColor(c.getColor(R.color.gilt) & 0x00FFFFFF | 0x40000000);
    }

    /** The next fraction, 0.0 to 1.0, sliding there from the current one
     *  when motion is enabled. A negative value hides the dot but keeps
     *  the track. */
    void set(float next) {
        // Cancelled first so an older animation cannot overwrite shown after the new value.
        if (slide != null) slide.cancel();
        // After a cancel, shown is wherever the old animation stopped. That is the value compared
        // here.
        if (next == shown) return;
        // Jumps when hiding, when coming from hidden (there is no start point), or when motion is
        // off.
        if (next < 0 || shown < 0 || !Look.motion(getContext())) {
            shown = next;
            invalidate();
            return;
        }
        slide = ValueAnimator.ofFloat(shown, next);
        slide.setDuration(250);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.addUpdateListener(an -> {
            shown = (float) an.getAnimatedValue();
            invalidate();
        });
        slide.start();
    }

    @Override protected void onMeasure(final int w, final int h) {
        // Height defaults to 16dp unless the parent fixes it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), w), resolveSize((int) (16 * dp), h));
    }

    @Override protected void onDraw(final Canvas cv) {
        final float pad = 8 * dp;
        final float y  = getHeight() / 2f;
        final float w = getWidth();
        cv.drawRoundRect(pad, y - 3 * dp, w - pad, y + 3 * dp, 3 * dp, 3 * dp, track);
        if (shown < 0) return;
        // For example, width 300px and dp 1 give pad 8. A shown of 0.5 puts x at 8 + 0.5 * 284 =
        // 150.
        float x = pad + shown * (w - 2 * pad);
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            // In right-to-left layouts 0% is the right edge.
            x = w - x;
        }
        // The glow radius equals pad, so at 0% and 100% the glow stays inside the view.
        cv.drawCircle(x, y, pad, glow);
        cv.drawCircle(x, y, 5.5f * dp, dot);
    }
}
