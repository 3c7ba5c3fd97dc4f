package com.welberel.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * The README's start, not a test: MainActivity as Android launches it, against the stand-in server
 * (its own, unless -Dwelberel.server names a running one). -Dqa names a QA state, -Dkey is typed
 * and unlocked, the stream runs for -Dseconds, then the texts on screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        StubServer own = null;
        if (System.getProperty("welberel.server") == null) {
            own = new StubServer(0);
            System.setProperty("welberel.server", "https://localhost:" + own.port());
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        String qa = System.getProperty("qa", "");
        if (!qa.isEmpty()) launch.putExtra("qa", qa);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        String key = System.getProperty("key", "");
        if (!key.isEmpty() && a.findViewById(R.id.login).isShown()) {
            ((EditText) a.findViewById(R.id.key)).setText(key);
            a.findViewById(R.id.unlock).performClick();
        }
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 3);
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        // An activity of the app's own that it started is what Android would show instead.
        Activity shown = a;
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(a.getPackageName())) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, next).setup().get();
        }
        print(shown.getWindow().getDecorView());
        if (own != null) own.stop();
    }

    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
