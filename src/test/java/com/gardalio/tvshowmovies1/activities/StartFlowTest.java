/*
 * Tests the start flow with the real Application and AppFlow. They cover the splash waiting for
 * the remote config, the access code gate, the stream selector, and inset handling on the main
 * screen. Application subclasses simulate a fresh process with a working, failing, cached or
 * hanging config server by resetting RemoteAdConfig's private fields before onCreate. Timings are
 * checked against the looper clock through runUntil.
 */
package com.gardalio.tvshowmovies1.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.gardalio.tvshowmovies1.AppFlow;
import com.gardalio.tvshowmovies1.MagisTvApplication;
import com.gardalio.tvshowmovies1.R;
import com.gardalio.tvshowmovies1.activities.ads.RemoteAdConfig;
import com.gardalio.tvshowmovies1.utils.StreamAccessPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Jobs 1 (config before routing), 2 (splash), 3 (access code), 4 (selector) and 5 (main shell). */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartFlowTest.FreshApp.class)
public class StartFlowTest {

    /** The app's Application as in a new process: no remote config left from an earlier test. */
    public static class FreshApp extends MagisTvApplication {
        @Override
        public void onCreate() {
            // This runs before super.onCreate, so the Application's start sees no config left by
            // an earlier test in this JVM.
            forgetRemoteConfig(false);
            super.onCreate();
        }
    }

    /** A new process whose config server answers 500. */
    public static class FailingConfigApp extends MagisTvApplication {
        @Override
        public void onCreate() {
            forgetRemoteConfig(false);
            // This is set before super.onCreate, so the first config request already gets a 500;
            // tearDown clears it.
            System.setProperty("stub.fail", "/ads.json");
            super.onCreate();
        }
    }

    /** As FailingConfigApp, with the config of an earlier run in the cache. */
    public static class CachedConfigApp extends FailingConfigApp {
        @Override
        public void onCreate() {
            // commit writes at once, so the cached config is stored before the Application starts.
            // It enables access with the code OLD1 and gives only a title.
            getSharedPreferences("remote_ad_config", MODE_PRIVATE).edit().putString("config_json",
                    "{\"access\":{\"enabled\":true,\"code\":\"OLD1\",\"title\":\"Cached title\"}}").commit();
            super.onCreate();
        }
    }

    /** A new process whose config request never answers. */
    public static class HangingConfigApp extends MagisTvApplication {
        @Override
        public void onCreate() {
            // Marks a fetch as running that no response will ever end.
            forgetRemoteConfig(true);
            super.onCreate();
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("stub.fail");
        if (RuntimeEnvironment.getApplication() instanceof HangingConfigApp) {
            // Clears the simulated in-flight flag, because forgetRemoteConfig would otherwise wait
            // up to 5 s on it in the next test.
            setConfigField("fetching", false);
            forgetRemoteConfig(false);
        }
    }

    @Test
    public void accessCodeIsAskedOnceThenStartGoesToSelector() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Read before launch, so the deadlines below count from the start of the splash.
        long start = SystemClock.uptimeMillis();
        AppFlow flow = startFromLauncher();
        // The looper's clock runs ahead of the real one: the loopback request is let end first.
        for (int i = 0; i < 500 && !RemoteAdConfig.INSTANCE.hasLoadedConfig(app); i++) {
            Thread.sleep(10);
        }
        // Still on the splash 2.3 s after the start, and on the access screen 700 ms later.
        assertTrue(runUntil(flow, start + 2300) instanceof SplashActivity);
        Activity screen = flow.run(700);
        assertEquals(Arrays.asList("SplashActivity", "AccessCodeActivity"), flow.screens);
        assertEquals("Enter access code", text(screen, R.id.txtAccessTitle));
        assertEquals("Type the code you were given to continue.", text(screen, R.id.txtAccessSubtitle));
        assertEquals("Continue", text(screen, R.id.btnStartWatching));
        // The fetched config was written to the preferences cache.
        assertTrue(app.getSharedPreferences("remote_ad_config", Context.MODE_PRIVATE)
                .getString("config_json", "").contains("NOVA2026"));

        EditText input = screen.findViewById(R.id.inputAccessCode);
        TextView error = screen.findViewById(R.id.txtAccessError);
        View button = screen.findViewById(R.id.btnStartWatching);
        // An empty code shows the invalid-code error.
        button.performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.access_invalid_code), error.getText().toString());
        input.setText("n");
        // Typing hides the error with INVISIBLE, which keeps its space in the layout.
        assertEquals(View.INVISIBLE, error.getVisibility());
        input.setText("nova2026");
        // The lowercase form is rejected, so the comparison is case-sensitive.
        button.performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(flow.run(300) instanceof AccessCodeActivity);
        assertFalse(StreamAccessPreferences.isCompleted(app));

        // Surrounding spaces are ignored, so this matches.
        input.setText("  NOVA2026 ");
        button.performClick();
        assertTrue(flow.run(300) instanceof StreamSelectorActivity);
        // The access screen finished, so Back cannot return to it.
        assertTrue(screen.isFinishing());
        assertTrue(StreamAccessPreferences.isCompleted(app));

        // A second launch in the same process sees the completion that was stored and skips the
        // gate.
        AppFlow next = startFromLauncher();
        assertTrue(next.run(2600) instanceof StreamSelectorActivity);
        assertEquals(Arrays.asList("SplashActivity", "StreamSelectorActivity"), next.screens);
    }

    @Test
    public void selectorOpensMoviesOrChannelsAndBackReturnsFromChannels() {
        AppFlow flow = new AppFlow();
        // Started directly, without the splash.
        Activity selector = flow.launch(StreamSelectorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StreamSelectorActivity.class));
        selector.findViewById(R.id.cardTvChannels).performClick();
        assertTrue(flow.run(500) instanceof LiveTvChannelsActivity);
        // Back closes the channel list and returns to the same selector instance, which stays
        // open.
        assertTrue(flow.back() == selector);
        assertFalse(selector.isFinishing());

        selector.findViewById(R.id.cardMoviesSeries).performClick();
        assertTrue(flow.run(300) instanceof MainActivity);
        // Opening movies closes the selector, unlike opening channels.
        assertTrue(selector.isFinishing());
        assertEquals(Arrays.asList("StreamSelectorActivity", "LiveTvChannelsActivity", "MainActivity"),
                flow.screens);
    }

    @Test
    public void mainScreenPlacesItsPartsBySystemBarInsets() {
        Activity main = new AppFlow().launch(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Inset values are pixels: 48 at the top and 30 at the bottom.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 30)).build();
        ViewCompat.dispatchApplyWindowInsets(main.findViewById(R.id.mainCoordinator), insets);

        // At mdpi: search area 64dp high, floating bar 16dp above the navigation bar.
        assertEquals(48, margins(main, R.id.mainSearchContainer).topMargin);
        // The container sits below the search area: 48 + 64 = 112.
        assertEquals(48 + 64, margins(main, R.id.fragmentContainer).topMargin);
        assertEquals(30 + 16, margins(main, R.id.bottomNavCard).bottomMargin);
    }

    @Test
    @Config(application = CachedConfigApp.class)
    public void cachedConfigRoutesAtOnceWhenServerFails() {
        long start = SystemClock.uptimeMillis();
        AppFlow flow = startFromLauncher();
        // The cache routes the app to the access screen well before the 5 s config wait ends,
        // although the server fails.
        Activity screen = runUntil(flow, start + 2600);
        assertTrue(screen instanceof AccessCodeActivity);
        assertEquals("Cached title", text(screen, R.id.txtAccessTitle));
        // The cache gives only a title, so the subtitle and button fall back to the default
        // strings.
        assertEquals(screen.getString(R.string.access_subtitle_default), text(screen, R.id.txtAccessSubtitle));
        assertEquals(screen.getString(R.string.access_button_default), text(screen, R.id.btnStartWatching));
    }

    @Test
    @Config(application = FailingConfigApp.class)
    public void withoutConfigThereIsNoAccessGate() {
        AppFlow flow = startFromLauncher();
        // With no config at all, the splash waits for the failed fetch and then opens the
        // selector, not the access screen.
        assertTrue(flow.run(5500) instanceof StreamSelectorActivity);

        Context app = RuntimeEnvironment.getApplication();
        // A separate flow opens the access screen directly, a route the splash did not take.
        AppFlow access = new AppFlow();
        Activity screen = access.launch(AccessCodeActivity.class, new Intent(app, AccessCodeActivity.class));
        assertEquals(app.getString(R.string.access_title_default), text(screen, R.id.txtAccessTitle));
        screen.findViewById(R.id.btnStartWatching).performClick();
        assertTrue(access.run(300) instanceof StreamSelectorActivity);
        // Continuing without a configured gate does not record access as completed.
        assertFalse(StreamAccessPreferences.isCompleted(app));
    }

    @Test
    @Config(application = HangingConfigApp.class)
    public void splashStopsWaitingForConfigAfterAbout5Seconds() {
        long start = SystemClock.uptimeMillis();
        AppFlow flow = startFromLauncher();
        // At 5.1 s the splash is still waiting for the config that never arrives; by 5.5 s it has
        // given up and opened the selector.
        assertTrue(runUntil(flow, start + 5100) instanceof SplashActivity);
        assertTrue(flow.run(400) instanceof StreamSelectorActivity);
    }

    private static AppFlow startFromLauncher() {
        AppFlow flow = new AppFlow();
        flow.launch(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return flow;
    }

    /** Runs the looper up to the given clock time (the splash's start already moves the clock). */
    private static Activity runUntil(AppFlow flow, long uptimeMillis) {
        // A deadline already passed gives a negative time, so nothing runs and the current screen
        // is returned.
        return flow.run(uptimeMillis - SystemClock.uptimeMillis());
    }

    private static String text(Activity screen, int id) {
        // The cast also works for buttons, which extend TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static ViewGroup.MarginLayoutParams margins(Activity screen, int id) {
        return (ViewGroup.MarginLayoutParams) screen.findViewById(id).getLayoutParams();
    }

    /**
     * Clears the process-wide config as a new process would have it, once a request an earlier
     * test left running has ended; fetchInFlight stands for a request that never answers.
     */
    static void forgetRemoteConfig(boolean fetchInFlight) {
        try {
            // Waits up to 500 × 10 ms = 5 s for a real fetch to end, and continues even if it has
            // not.
            for (int i = 0; i < 500 && ReflectionHelpers.<Boolean>getField(RemoteAdConfig.INSTANCE, "fetching"); i++) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Holds the singleton's monitor while its fields are reset together.
        synchronized (RemoteAdConfig.INSTANCE) {
            setConfigField("configJson", null);
            setConfigField("cacheLoaded", false);
            setConfigField("fetching", fetchInFlight);
            // Callbacks queued by an earlier test are dropped, so they never fire in this one.
            ReflectionHelpers.<List<?>>getField(RemoteAdConfig.INSTANCE, "pendingUpdateCallbacks").clear();
            ReflectionHelpers.<List<?>>getField(RemoteAdConfig.INSTANCE, "pendingCompletionCallbacks").clear();
        }
    }

    /**
     * Writes a private field by name, so the name must match the field in RemoteAdConfig.
     */
    private static void setConfigField(String name, Object value) {
        ReflectionHelpers.setField(RemoteAdConfig.INSTANCE, name, value);
    }
}
