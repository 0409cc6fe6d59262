/*
 * Shared static steps for the live TV tests. start and restart reset the TvRepository and
 * TvStreamHealthStore statics through reflection, giving each test a fresh process without losing
 * disk files. Other helpers write or read the catalog cache file, take the device offline, poll
 * the app with a 15 s limit, and wait on repository callbacks through Recorder. A last group reads
 * the texts of list and chip rows, clicks rows by their text, and triggers a pull-to-refresh on a
 * laid-out activity.
 */
package com.gardalio.tvshowmovies1.livetv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardalio.tvshowmovies1.AppFlow;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Shared steps of the live TV tests. */
final class LiveTv {
    private LiveTv() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh process as far as live TV goes: the repository singleton and the stream health marks
     * outlive a test in the sandbox and have no public reset. Returns the flow (device online).
     */
    static AppFlow start() {
        // Clearing the instance makes the next getInstance build a new repository; stub.fail is
        // cleared because tests set it to make matching requests fail.
        ReflectionHelpers.setStaticField(TvRepository.class, "instance", null);
        for (String map : new String[] {"availableUntilByUrl", "unavailableUntilByUrl"}) {
            ((Map<?, ?>) ReflectionHelpers.getStaticField(TvStreamHealthStore.class, map)).clear();
        }
        System.clearProperty("stub.fail");
        return new AppFlow();
    }

    /** Forgets the repository as a process restart would, keeping the disk cache. */
    static TvRepository restart() {
        // Files under getFilesDir are left alone, so the new instance finds the cache the old one
        // wrote.
        ReflectionHelpers.setStaticField(TvRepository.class, "instance", null);
        return TvRepository.getInstance(app());
    }

    static void offline() {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        // A new shadow capabilities object has no internet capability, so the active network
        // counts as offline.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    static String readCache() throws IOException {
        return new String(Files.readAllBytes(cacheFile().toPath()), StandardCharsets.UTF_8);
    }

    static void writeCache(String json) throws IOException {
        // The cache sits in a livetv subfolder that may not exist before the app's first write.
        cacheFile().getParentFile().mkdirs();
        Files.write(cacheFile().toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static File cacheFile() {
        return new File(app().getFilesDir(), "livetv/iptv_catalog_cache.json");
    }

    static String origin() {
        // Drops "/api/" from the base URL the tests are given, leaving the server's root.
        return System.getProperty("iptv.base.url").replace("/api/", "");
    }

    /** Runs the app (real time for its threads) until the condition holds, at most 15 s. */
    static void until(AppFlow flow, BooleanSupplier condition) {
        // Uses a 15 s limit in nanoTime, so the wall clock cannot shift it, while each
        // flow.run(50) lets the app's threads and looper move on.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("condition not met in time");
            flow.run(50);
        }
    }

    /**
     * The call is made with the recorder; then the main looper is idled and the thread sleeps 5 ms
     * in turns until onComplete, so callbacks posted from background threads get delivered.
     */
    static <T> Recorder<T> request(Consumer<Recorder<T>> call) {
        Recorder<T> recorder = new Recorder<>();
        call.accept(recorder);
        long end = System.nanoTime() + 15_000_000_000L;
        while (!recorder.complete) {
            if (System.nanoTime() > end) fail("no onComplete");
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
        return recorder;
    }

    static TvChannel channel(String id) {
        // Takes the last list delivered, so a later network result overrides an earlier cached
        // one; ids must match exactly, and no match throws an AssertionError naming the id.
        for (TvChannel channel : LiveTv.<List<TvChannel>>request(r -> TvRepository.getInstance(app()).getAllChannels(false, r)).last()) {
            if (channel.getId().equals(id)) return channel;
        }
        throw new AssertionError(id);
    }

    static Intent intent(Class<? extends Activity> screen) {
        return new Intent(app(), screen);
    }

    /** The texts of one TextView per child of a list or chip row, in order. */
    static List<String> texts(Activity activity, int containerId, int textId) {
        // Reads only attached children, so rows a RecyclerView has not laid out are left out.
        ViewGroup container = activity.findViewById(containerId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // A textId of 0 means each child is itself the TextView, as in the chip rows.
            TextView text = textId == 0 ? (TextView) child : child.findViewById(textId);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(Activity activity, int containerId, int textId, String text) {
        ViewGroup container = activity.findViewById(containerId);
        // The first child whose text matches is clicked; duplicate texts always hit the earliest
        // one.
        int index = texts(activity, containerId, textId).indexOf(text);
        if (index < 0) fail("no " + text);
        container.getChildAt(index).performClick();
    }

    /** What a pull on the list does. */
    static void pull(Activity activity, int swipeId) {
        // The listener is read from the private mListener field and called directly, doing what a
        // pull would do without a touch gesture.
        SwipeRefreshLayout swipe = activity.findViewById(swipeId);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * data and fromCache grow together, one entry per onData, so index i of each describes the
     * same delivery.
     */
    static final class Recorder<T> implements TvRepository.DataCallback<T> {
        final List<T> data = new ArrayList<>();
        final List<Boolean> fromCache = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        boolean complete;

        T last() {
            // Throws if no data was ever delivered.
            return data.get(data.size() - 1);
        }

        @Override
        public void onData(T value, boolean cached) {
            data.add(value);
            fromCache.add(cached);
        }

        @Override
        public void onError(String message) {
            errors.add(message);
        }

        @Override
        public void onComplete() {
            complete = true;
        }
    }
}
