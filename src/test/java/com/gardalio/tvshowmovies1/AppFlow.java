/*
 * A test harness that drives activities through Robolectric controllers the way the system would.
 * It keeps its own back stack of controllers and pauses the top before launching another. Between
 * 50 ms steps of the main looper it collects every intent the app started, applies CLEAR_TOP and
 * SINGLE_TOP, and destroys finished activities, resuming whatever becomes the top. Tests read the
 * screen order from the screens list and act on the current activity.
 */
package com.gardalio.tvshowmovies1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app in Robolectric as Android would: the launcher activity first, then each activity
 * the app starts, with the main looper run in small steps while the app's background work (network,
 * disk) goes on in real time.
 */
public class AppFlow {
    /**
     * Simple class names in launch order. Entries are never removed, so the list records every
     * screen passed through, including finished ones.
     */
    public final List<String> screens = new ArrayList<>();
    /**
     * Controllers from oldest to newest, so the top is the last entry. Finished activities stay
     * here until dropFinished removes them.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /**
     * Sets up what a device gives the app before its first screen: a network with internet (the
     * stub server), and Picasso's content provider, which the manifest declares and Android
     * installs at process start (Robolectric installs no provider by itself).
     */
    public AppFlow() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Gives the active network internet capability, so a NetworkUtils.isNetworkAvailable-style
        // check passes.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.gardalio.tvshowmovies1.com.squareup.picasso");
    }

    /**
     * setup runs create, start and resume. Any launch except the first pauses the previous top
     * beforehand, matching the system's order.
     */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        if (!stack.isEmpty()) {
            top().pause();
        }
        controller.setup();
        stack.add(controller);
        screens.add(activityClass.getSimpleName());
        // Removes the caller if it finished itself while this activity started, and also this
        // activity if it finished during its own creation.
        dropFinished();
        return controller.get();
    }

    /**
     * Throws if nothing has been launched yet, because the stack is empty.
     */
    public Activity current() {
        return top().get();
    }

    /** Runs the main looper for the given app time, following every activity the app starts. */
    public Activity run(long millis) {
        // The time is used in 50 ms steps and rounded up. For example, run(1350) makes 27 steps
        // and run(75) makes 2 (100 ms). Zero or a negative value runs nothing.
        for (long elapsed = 0; elapsed < millis; elapsed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            try {
                // A short real pause lets network and disk threads progress. App time therefore
                // runs much faster than real time.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return current();
    }

    /** Presses Back on the current screen, as the system does. */
    public Activity back() {
        ((androidx.activity.ComponentActivity) current()).getOnBackPressedDispatcher().onBackPressed();
        // Gives the app 300 ms to finish the screen and start any other screen, which are then
        // followed.
        return run(300);
    }

    /** Leaves the app with Home and opens it again, as the system does: stop, then restart. */
    public Activity homeAndBack() {
        // Only the top activity is stopped and restarted; the activities below it stay as they
        // were.
        top().pause().stop();
        top().restart().resume();
        return current();
    }

    /** Turns the device, as the system does: the current activity is recreated for the new orientation. */
    public Activity rotate() {
        Configuration config = new Configuration(current().getResources().getConfiguration());
        // Any orientation other than landscape, including undefined, becomes landscape.
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // The controller recreates the activity and then holds the new instance, so current()
        // returns an object different from the one before.
        top().configurationChange(config);
        return current();
    }

    @SuppressWarnings("unchecked")
    private void follow() {
        Intent next;
        // Drains the intents that activities started, in start order, so a chain of screens
        // started within one step is followed completely.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                // Each started intent is expected to name its component class explicitly.
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    clearTop(cls);
                }
                // The caller may have finished itself right after starting (still on the stack
                // until dropFinished), so the top is the first activity not finishing.
                int alive = stack.size() - 1;
                while (alive > 0 && stack.get(alive).get().isFinishing()) alive--;
                // For example, with the stack [Selector, Live] and Live starting Selector with
                // CLEAR_TOP and SINGLE_TOP and then finishing: Live is finishing, so alive moves
                // to index 0. The classes match, so Selector receives the intent in place of a new
                // instance.
                if (!stack.isEmpty() && stack.get(alive).get().getClass() == cls
                        && (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    stack.get(alive).newIntent(next);
                    // Below finishing ones it is resumed by dropFinished.
                    if (alive == stack.size() - 1) top().resume();
                } else {
                    // Without SINGLE_TOP, or with a different class on top, a new instance goes on
                    // top, even when an older one of that class sits lower.
                    launch(cls, next);
                }
            } catch (ClassNotFoundException e) {
                // A started class that cannot be loaded fails the test.
                throw new IllegalStateException(e);
            }
        }
        // Destroys whatever finished during this step even when no intent was started.
        dropFinished();
    }

    /** Finishes the activities above the newest one of that class, if there is one. */
    private void clearTop(Class<? extends Activity> cls) {
        // Leaves target at -1 when no activity of that class exists, and then nothing is finished.
        // For [Selector, Live, X] and Selector, target is 0, and X and then Live are finished.
        int target = stack.size() - 1;
        while (target >= 0 && stack.get(target).get().getClass() != cls) target--;
        for (int i = stack.size() - 1; i > target && target >= 0; i--) {
            stack.get(i).get().finish();
        }
    }

    private void dropFinished() {
        // Walks from the top down, so remove(i) never shifts an index that has not been visited
        // yet.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                stack.remove(i);
                controller.pause().stop().destroy();
                // i equals the new size only when the removed entry was the top. For example, with
                // [A, B] and B finishing, B is removed, the size becomes 1, and A is resumed.
                if (i == stack.size() && !stack.isEmpty()) {
                    top().resume();
                }
            }
        }
    }

    private ActivityController<? extends Activity> top() {
        // Throws IndexOutOfBoundsException on an empty stack.
        return stack.get(stack.size() - 1);
    }

    /** Saves a PNG of the current screen (needs Robolectric's native graphics). */
    public File screenshot(String name) throws IOException {
        View root = current().getWindow().getDecorView();
        // The decor view must already have a laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist, or opening the stream fails.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
