/*
 * Drives the TV countries screen end to end under Robolectric. Each test starts a fresh app flow,
 * launches the countries activity by explicit intent, and waits for the asynchronous load before
 * asserting on the recycler rows. Load failures are switched on through the JVM-wide stub.fail
 * system property, and the empty state is reached by writing a catalog with no channels to the
 * cache before launch. The tests cover the loaded list, a tap into a channel browser limited to
 * one country and back again, the error panel with Retry, a failed pull-to-refresh that keeps the
 * old rows, and an empty catalog with no Retry button.
 */
package com.gardalio.tvshowmovies1.livetv;

import static com.gardalio.tvshowmovies1.livetv.LiveTv.click;
import static com.gardalio.tvshowmovies1.livetv.LiveTv.shown;
import static com.gardalio.tvshowmovies1.livetv.LiveTv.text;
import static com.gardalio.tvshowmovies1.livetv.LiveTv.texts;
import static com.gardalio.tvshowmovies1.livetv.LiveTv.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gardalio.tvshowmovies1.AppFlow;
import com.gardalio.tvshowmovies1.R;
import com.gardalio.tvshowmovies1.activities.LiveTvChannelsActivity;
import com.gardalio.tvshowmovies1.activities.LiveTvCountriesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Job 7: the TV countries list, opened by explicit intent (no screen opens it yet). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class LiveTvCountriesTest {
    /**
     * Reassigned in setUp before every test, so no activity stack carries over from one test to
     * the next.
     */
    private AppFlow flow;

    @Before
    public void setUp() {
        flow = LiveTv.start();
    }

    @After
    public void tearDown() {
        // System properties live for the whole JVM, so a failure switch left set here would make
        // every later test's load fail as well; an @After method runs even when an assertion
        // fails.
        System.clearProperty("stub.fail");
    }

    @Test
    public void countriesListWithCountsAndATapOpensTheBrowserScopedToThatCountry() {
        Activity list = open();
        // Rows appear only after the load completes, so the row count is awaited before any names
        // are read.
        until(flow, () -> names(list).size() == 6);
        assertEquals(Arrays.asList("France", "Germany", "Italy", "Spain", "United Kingdom", "United States"), names(list));
        // Index 2 is Italy in the alphabetical order asserted above, so this checks that the flag
        // cell lines up with its own name row.
        assertEquals("\uD83C\uDDEE\uD83C\uDDF9", texts(list, R.id.rvTvCountries, R.id.txtCountryFlag).get(2));
        // Index 4 is United Kingdom: France, Germany, Italy, Spain, then United Kingdom.
        assertEquals("2 channels", texts(list, R.id.rvTvCountries, R.id.txtCountryCount).get(4));

        click(list, R.id.rvTvCountries, R.id.txtCountryName, "United Kingdom");
        Activity browser = flow.run(100);
        // The tap must open the channel browser limited to that country: two channel rows, a
        // subtitle naming the country, and the UK chip in the flag strip at full opacity.
        assertTrue(browser instanceof LiveTvChannelsActivity);
        until(flow, () -> texts(browser, R.id.rvTvChannels, R.id.txtChannelName).size() == 2);
        assertEquals("\uD83C\uDDEC\uD83C\uDDE7 United Kingdom · 2 live channels", text(browser, R.id.txtTvChannelsSubtitle));
        assertEquals(1f, browser.findViewById(R.id.tvCountryFlagContainer).findViewWithTag("UK").getAlpha(), 0f);
        // Back must return to the countries list rather than leaving the flow.
        browser.findViewById(R.id.btnTvChannelsBack).performClick();
        assertTrue(flow.run(300) instanceof LiveTvCountriesActivity);
    }

    @Test
    public void anErrorOffersRetryAndAFailedRefreshKeepsTheList() {
        // The switch is set before launch so that the very first load fails, which leads to the
        // error panel rather than a toast.
        System.setProperty("stub.fail", "/api/");
        Activity list = open();
        until(flow, () -> shown(list, R.id.tvCountriesStatePanel));
        assertEquals("Could not load TV", text(list, R.id.txtTvCountriesStateTitle));
        assertEquals("Unable to load TV channels. Please try again.", text(list, R.id.txtTvCountriesStateMessage));
        // The spinner must be hidden once the error panel is showing.
        assertFalse(shown(list, R.id.progressTvCountries));

        // The switch is cleared before Retry is tapped so the retried load succeeds, and the panel
        // must then hide.
        System.clearProperty("stub.fail");
        list.findViewById(R.id.btnTvCountriesRetry).performClick();
        until(flow, () -> names(list).size() == 6);
        assertFalse(shown(list, R.id.tvCountriesStatePanel));

        // Failing again after rows exist must keep all six rows and report the problem only as a
        // toast, not through the error panel.
        System.setProperty("stub.fail", "/api/");
        LiveTv.pull(list, R.id.swipeTvCountries);
        until(flow, () -> "Could not refresh TV channels right now.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, names(list).size());
    }

    @Test
    public void anEmptyCatalogShowsTheEmptyStateWithoutRetry() throws Exception {
        // A cached catalog with an empty channel array is an empty state, not an error, so Retry
        // stays hidden.
        LiveTv.writeCache("{\"channels\":[]}");
        Activity list = open();
        until(flow, () -> shown(list, R.id.tvCountriesStatePanel));
        assertEquals("No TV countries yet", text(list, R.id.txtTvCountriesStateTitle));
        assertFalse(shown(list, R.id.btnTvCountriesRetry));
    }

    /**
     * Every test launches the screen the same way, by explicit intent through the app flow.
     */
    private Activity open() {
        return flow.launch(LiveTvCountriesActivity.class, LiveTv.intent(LiveTvCountriesActivity.class));
    }

    /**
     * Country names in row order, used both to wait for the load and to compare the loaded list.
     */
    private static List<String> names(Activity list) {
        return texts(list, R.id.rvTvCountries, R.id.txtCountryName);
    }
}
