/*
 * Tests that an app-open ad is shown once per foreground, counted from log lines the ad managers
 * write. The first test walks from splash to the main screen, through a rotation and through Home
 * and back. The second switches the configured provider between retries to test their timing.
 * Because the config is process-wide, each test waits for the app's own fetch first and restores
 * the sample afterwards.
 */
package com.gardalio.tvshowmovies1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.gardalio.tvshowmovies1.activities.MainActivity;
import com.gardalio.tvshowmovies1.activities.SplashActivity;
import com.gardalio.tvshowmovies1.activities.ads.AdConfigs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 1, the app-open half: the Application shows at most one app-open ad per foreground. */
@RunWith(RobolectricTestRunner.class)
public class MagisTvApplicationTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own AppFlow and back
     * stack.
     */
    private final AppFlow flow = new AppFlow();

    /** App-open ads the manager logged as shown when the ad stand-in called it back. */
    private static int shown(String managerTag) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(managerTag)) {
            // Counts only exact matches of this message; other lines under the tag are ignored.
            count += "App open ad shown".equals(item.msg) ? 1 : 0;
        }
        return count;
    }

    @After
    public void restoreSample() throws Exception {
        // The ad config outlives the test in this process, so the served sample is put back for
        // the next test.
        AdConfigs.use(AdConfigs.sample());
    }

    @Test
    public void appOpenAdShowsOncePerForeground() throws Exception {
        AdConfigs.awaitFetch(); // the config the Application asked for, whatever the machine's speed
        flow.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        flow.run(3000);
        // The one ad of the first foreground, shown during the splash.
        assertEquals(1, shown("AdMobAppOpenAd"));

        // Through the access code and the selector to the main screen, still the same foreground.
        ((EditText) flow.current().findViewById(R.id.inputAccessCode)).setText("NOVA2026");
        flow.current().findViewById(R.id.btnStartWatching).performClick();
        // After 500 ms the current screen is the stream selector.
        flow.run(500).findViewById(R.id.cardMoviesSeries).performClick();
        assertTrue(flow.run(3000) instanceof MainActivity);
        assertEquals(1, shown("AdMobAppOpenAd"));
        // A rotation recreates the screen; it is no new foreground.
        Activity before = flow.current();
        assertNotSame(before, flow.rotate());
        flow.run(3000);
        assertEquals(1, shown("AdMobAppOpenAd"));

        flow.homeAndBack();
        flow.run(1000);
        // Home and back counts as a new foreground, so a second ad is shown.
        assertEquals(2, shown("AdMobAppOpenAd"));
    }

    @Test
    public void appOpenRetriesSixTimes900MsApart() throws Exception {
        AdConfigs.awaitFetch();
        // Two variants of the sample that differ only in the app-open provider.
        String none = AdConfigs.sampleWith("ads.providers.appOpen", "none");
        String yandex = AdConfigs.sampleWith("ads.providers.appOpen", "yandex");
        AdConfigs.use(none);
        flow.launch(MainActivity.class, new Intent());
        // Attempts run at 0, 0.9 ... 5.4 s; the one after the switch sets the manager up, the next shows.
        flow.run(4000);
        AdConfigs.use(yandex);
        flow.run(1350);
        // At 4000 + 1350 = 5350 ms, the 4.5 s attempt has set the manager up but the 5.4 s attempt
        // has not run.
        assertEquals(0, shown("YandexAppOpenAd"));
        flow.run(100);
        // At 5450 ms, the 5.4 s attempt has shown the ad.
        assertEquals(1, shown("YandexAppOpenAd"));

        // In the next foreground the ad comes too late: the sixth retry only sets the manager up.
        AdConfigs.use(none);
        flow.homeAndBack();
        // Five seconds with no provider take the attempts up to 4.5 s; only the 5.4 s attempt sees
        // the switch.
        flow.run(5000);
        AdConfigs.use(yandex);
        flow.run(3000);
        assertEquals(1, shown("YandexAppOpenAd"));

        flow.homeAndBack();
        flow.run(1000);
        // The manager set up in the previous foreground shows within the first second of this one.
        assertEquals(2, shown("YandexAppOpenAd"));
    }
}
