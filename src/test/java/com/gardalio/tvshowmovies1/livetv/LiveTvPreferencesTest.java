/*
 * Checks that the saved live TV country code is one value for the whole app: a code written
 * through an activity context is read back through the application context, an unset code reads as
 * an empty string rather than null, and writing null clears it back to empty.
 */
package com.gardalio.tvshowmovies1.livetv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: the saved live TV country. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvPreferencesTest {

    @Test
    public void savedCountryIsSharedByAllContextsAndNullClearsIt() {
        Context app = RuntimeEnvironment.getApplication();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("", LiveTvPreferences.getSelectedCountryCode(app));

        LiveTvPreferences.setSelectedCountryCode(screen, "BR");
        assertEquals("BR", LiveTvPreferences.getSelectedCountryCode(app));

        LiveTvPreferences.setSelectedCountryCode(app, null);
        assertEquals("", LiveTvPreferences.getSelectedCountryCode(screen));
    }
}
