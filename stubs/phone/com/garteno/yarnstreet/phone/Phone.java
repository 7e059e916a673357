// Stand-in for a phone, for the README's start command (not part of the test run): starts the server
// stand-in and the launcher activity of the manifest under Robolectric, lets the splash run its 3 s,
// follows the activities the app starts, and prints the one on top with the texts it shows.
package com.garteno.yarnstreet.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Runs the app as a phone would (-Dtest=Phone; -Dphone.tap=idName,idName taps those views in turn).
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = new StubServer(app.getResources().getInteger(R.integer.port),
                app.getString(R.string.api_app_name));
        server.start();
        try {
            Activity top = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            for (String tap : System.getProperty("phone.tap", "").split(",")) {
                if (tap.isEmpty()) {
                    continue;
                }
                show(top);
                System.out.println("tap " + tap);
                top.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
                Intent next = shadowOf(top).getNextStartedActivity();
                if (next != null) {
                    top = follow(next);
                }
            }
            show(top);
        } finally {
            server.stop();
        }
    }

    /** Starts the activity of the intent, lets it run, and follows each activity it starts in turn. */
    private static Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                Thread.sleep(20);
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private static void show(Activity activity) {
        System.out.println("On top: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
