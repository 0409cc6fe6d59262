/*
 * Test helpers that supply ad configs to the process-wide RemoteAdConfig and AppLAds singletons. A
 * test calls awaitFetch before feeding a config, so a fetch the app started cannot overwrite it.
 * It then writes JSON into the app's preferences cache with use and can reset the interstitial
 * pacing state. The JSON comes from the served sample, a test resource, or the sample with values
 * replaced.
 */
package com.gardalio.tvshowmovies1.activities.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Feeds remote ad configs to the app in tests. RemoteAdConfig and AppLAds are process-wide, so a
 * test first waits for the fetch the app started, then loads its config through the app's own
 * cache reader, and resets the pacing state AppLAds reads once per process.
 */
public final class AdConfigs {

    private AdConfigs() {
    }

    /** The sample config the stub server serves. */
    public static String sample() throws Exception {
        // Reads the file straight from disk, so its origin is not rewritten the way the server
        // rewrites it.
        return new String(Files.readAllBytes(Paths.get("stubs/www/ads.json")), StandardCharsets.UTF_8);
    }

    /** A config under src/test/resources/ads/. */
    public static String resource(String name) throws Exception {
        // The resource must exist; for a missing name the stream is null and reading it throws.
        try (InputStream in = AdConfigs.class.getResourceAsStream("/ads/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The sample with values replaced; arguments are pairs of a dotted path and a value. */
    public static String sampleWith(Object... pathsAndValues) throws Exception {
        JSONObject root = new JSONObject(sample());
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            // For example, ("ads.providers.appOpen", "none") walks root.ads.providers and sets
            // appOpen to "none". Every object on the path must already exist, and the arguments
            // must come in pairs.
            String[] keys = ((String) pathsAndValues[i]).split("\\.");
            JSONObject object = root;
            for (int k = 0; k < keys.length - 1; k++) {
                object = object.getJSONObject(keys[k]);
            }
            object.put(keys[keys.length - 1], pathsAndValues[i + 1]);
        }
        return root.toString();
    }

    /** Waits until no config fetch is running, so a fetch the app started cannot replace a fed config. */
    public static void awaitFetch() throws InterruptedException {
        // A one-element array, so the lambda can record completion.
        boolean[] done = {false};
        RemoteAdConfig.INSTANCE.refreshForRouting(RuntimeEnvironment.getApplication(), () -> done[0] = true);
        // Drives the main looper for up to 20 s of real time, so a callback posted to the main
        // thread can run.
        for (long end = System.currentTimeMillis() + 20_000; !done[0] && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue("config fetch finished", done[0]);
    }

    /** Loads the config as a new process does, from the cache the app keeps in preferences. */
    public static void use(String json) {
        Context context = RuntimeEnvironment.getApplication();
        // Cleared so that the following hasLoadedConfig reads the cache that was just written.
        ReflectionHelpers.setField(RemoteAdConfig.INSTANCE, "cacheLoaded", false);
        context.getSharedPreferences("remote_ad_config", Context.MODE_PRIVATE).edit()
                .putString("config_json", json).commit();
        assertTrue(RemoteAdConfig.INSTANCE.hasLoadedConfig(context));
    }

    /** Makes AppLAds read its interstitial pacing state from preferences again, as after a restart. */
    public static void resetPacing() {
        // The next pacing check reads the stored state again instead of the state held in memory.
        ReflectionHelpers.setField(AppLAds.INSTANCE, "interstitialFrequencyStateLoaded", false);
    }
}
