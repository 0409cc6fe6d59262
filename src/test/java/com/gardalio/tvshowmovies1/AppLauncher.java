/*
 * A runnable entry point that starts the app like the system launcher and reports where it lands.
 * It drives the app through AppFlow and prints the screen chain. It saves a PNG after the start
 * and after each optional step, and each step acts only when the app is on the screen that step
 * expects.
 */
package com.gardalio.tvshowmovies1;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.gardalio.tvshowmovies1.activities.AccessCodeActivity;
import com.gardalio.tvshowmovies1.activities.SplashActivity;
import com.gardalio.tvshowmovies1.activities.StreamSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app from its launcher activity with the stub server,
 * prints the screens it passes through and saves a PNG of the screen it lands on under target/.
 * With -Daccess.code=..., it then types that code on the access screen and goes on; with
 * -Dopen=tv, it then taps the stream selector's TV channels card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppFlow flow = new AppFlow();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The same MAIN/LAUNCHER intent a home screen sends, so the splash takes its normal route.
        flow.launch(SplashActivity.class, launcher);
        // Eight seconds of app time cover the splash's wait for the remote config and its routing.
        Activity screen = flow.run(8000);
        System.out.println("Screens: " + String.join(" -> ", flow.screens));
        System.out.println("Saved " + flow.screenshot(screen.getClass().getSimpleName()));

        // When this property is absent, the run stops after the first screenshot.
        String code = System.getProperty("access.code");
        // Skipped when the app went straight to the selector, for example because access was
        // already completed or no gate is configured.
        if (code != null && screen instanceof AccessCodeActivity) {
            ((EditText) screen.findViewById(R.id.inputAccessCode)).setText(code);
            screen.findViewById(R.id.btnStartWatching).performClick();
            // Three seconds let the check and the move to the next screen finish before the
            // screenshot.
            screen = flow.run(3000);
            System.out.println("Screens: " + String.join(" -> ", flow.screens));
            System.out.println("Saved " + flow.screenshot(screen.getClass().getSimpleName()));
        }
        // This also works after the code step, because screen then holds the screen it led to.
        if ("tv".equals(System.getProperty("open")) && screen instanceof StreamSelectorActivity) {
            screen.findViewById(R.id.cardTvChannels).performClick();
            // Four seconds give the channel list time to load from the stub server before the
            // screenshot.
            screen = flow.run(4000);
            System.out.println("Screens: " + String.join(" -> ", flow.screens));
            System.out.println("Saved " + flow.screenshot(screen.getClass().getSimpleName()));
        }
    }
}
