package com.garteno.yarnstreet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garteno.yarnstreet.activity.GuideActivity;
import com.garteno.yarnstreet.activity.SplashActivity;
import com.garteno.yarnstreet.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class StartJobsTest extends TestSupport {

    private Intent startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsTheGuideThenWelcomeAndTheNextStartGoesStraightToWelcome() {
        Intent first = startSplash();
        assertEquals(GuideActivity.class.getName(), first.getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, first).setup().get();
        guide.findViewById(R.id.btnGuideStart).performClick();
        Intent welcome = shadowOf(guide).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        Intent next = startSplash();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
