package com.garteno.yarnstreet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garteno.yarnstreet.activity.GuideActivity;
import com.garteno.yarnstreet.activity.SplashActivity;
import com.garteno.yarnstreet.activity.WelcomeActivity;
import com.garteno.yarnstreet.util.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class StartJobsTest extends TestSupport {

    private Intent startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // idleFor moves the looper's clock rather than waiting in real time, so the splash's
        // delayed start runs at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsTheGuideThenWelcomeAndTheNextStartGoesStraightToWelcome() {
        Intent first = startSplash();
        assertEquals(GuideActivity.class.getName(), first.getComponent().getClassName());

        // The guide is opened with the very intent the splash sent, as the app would.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, first).setup().get();
        guide.findViewById(R.id.btnGuideStart).performClick();
        Intent welcome = shadowOf(guide).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        // The same test sandbox keeps what the first start recorded, so this second start is
        // expected to skip the guide.
        Intent next = startSplash();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backDuringTheSplashDelayOpensNothingAfterwards() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // At 1000 ms the splash has not yet opened anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        // Running the rest of the lifecycle lets the splash drop its pending start before the
        // clock moves on.
        controller.pause().stop().destroy();
        // 3000 ms more puts the clock well past the point where the start would otherwise have
        // fallen due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aLocatedPositionLandsInTheUserManager() {
        standIn("location_lat", "37.07", "location_lng", "114.50", "location_country", "中国",
                "location_province", "河北省", "location_city", "邢台市");
        startSplash();
        assertEquals("中国", UserManager.getInstance().getLocateCountry());
        assertEquals("河北省", UserManager.getInstance().getLocateProvince());
        assertEquals("邢台市", UserManager.getInstance().getLocateCity());
    }

    @Test
    public void withoutAFixTheLocatedPositionStaysEmpty() {
        startSplash();
        assertNull(UserManager.getInstance().getLocateCity());
    }

    @Test
    public void thePushRegistrationIdReachesTheUserManagerAndThePreferences() {
        standIn("jpush_registration_id", "rid-0815");
        startSplash();
        assertEquals("rid-0815", UserManager.getInstance().getRegistrationID());
        // The id is expected both in memory and under "registration_id" in the preferences named
        // by sharedPreferences_first.
        assertEquals("rid-0815", app.getSharedPreferences(app.getString(R.string.sharedPreferences_first), 0)
                .getString("registration_id", null));
    }
}
