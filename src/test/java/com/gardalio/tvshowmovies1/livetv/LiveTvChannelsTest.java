/*
 * Checks the live TV channel browser against the stub catalog of seven channels: how rows are
 * ordered by stream health, the subtitle, the country and category chips, logos, debounced search,
 * the error, empty and no-match states, and navigation to the player and back. Each test starts
 * from LiveTv.start, so repository and health state from earlier tests is gone, and stub.fail is
 * cleared afterwards. The tall screen lets the RecyclerView attach every row, because LiveTv.texts
 * and logo read only attached children; native graphics mode gives Picasso real bitmaps to decode.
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
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardalio.tvshowmovies1.AppFlow;
import com.gardalio.tvshowmovies1.R;
import com.gardalio.tvshowmovies1.activities.LiveTvChannelsActivity;
import com.gardalio.tvshowmovies1.activities.LiveTvPlayerActivity;
import com.gardalio.tvshowmovies1.activities.SplashActivity;
import com.gardalio.tvshowmovies1.activities.StreamSelectorActivity;
import com.gardalio.tvshowmovies1.utils.StreamAccessPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 6: the TV channel browser. A tall screen, so every row of the sample is laid out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1400dp")
public class LiveTvChannelsTest {
    /**
     * The order the browser shows when no stream has a health mark.
     */
    private static final List<String> ALL_ORDER = Arrays.asList("Harbour News", "Canal Azur", "Sol Música",
            "City Pulse", "Metro Sports", "Rhein Kultur", "Laguna TV");

    private AppFlow flow;

    @Before
    public void setUp() {
        flow = LiveTv.start();
    }

    @After
    public void tearDown() {
        System.clearProperty("stub.fail");
    }

    @Test
    public void selectorCardOpensTheBrowserWithLogosAndItLeadsToPlayerAndBack() {
        // Marks stream access as done, so that after the splash the screen with the TV card is
        // reached without the access flow.
        StreamAccessPreferences.setCompleted(LiveTv.app());
        flow.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        flow.run(6000).findViewById(R.id.cardTvChannels).performClick();
        Activity browser = flow.run(300);
        assertTrue(browser instanceof LiveTvChannelsActivity);
        until(flow, () -> rows(browser).size() == 7);
        assertEquals(ALL_ORDER, rows(browser));
        // Seven rows give seven in the subtitle count.
        assertEquals("All countries · 7 live channels", text(browser, R.id.txtTvChannelsSubtitle));
        // The globe chip comes first, then one flag per country in the catalog.
        assertEquals(Arrays.asList("\uD83C\uDF10 All", "\uD83C\uDDEB\uD83C\uDDF7", "\uD83C\uDDE9\uD83C\uDDEA",
                "\uD83C\uDDEE\uD83C\uDDF9", "\uD83C\uDDEA\uD83C\uDDF8", "\uD83C\uDDEC\uD83C\uDDE7", "\uD83C\uDDFA\uD83C\uDDF8"),
                texts(browser, R.id.tvCountryFlagContainer, 0));
        assertEquals(Arrays.asList("All", "Available", "News", "Sports", "Entertainment", "Music", "Kids", "General",
                "Documentary", "Culture", "Local Weather"), categories(browser));

        // Picasso puts the stub server's PNGs (64 and 256 px) in place of the placeholder.
        until(flow, () -> logo(browser, 0) instanceof BitmapDrawable && logo(browser, 3) instanceof BitmapDrawable);
        // Logos keep the width of the PNG served, 64 and 256 px, so the image was decoded rather
        // than swapped for the placeholder.
        assertEquals(64, ((BitmapDrawable) logo(browser, 0)).getBitmap().getWidth());
        assertEquals(256, ((BitmapDrawable) logo(browser, 3)).getBitmap().getWidth());
        // The seventh row keeps a non-bitmap drawable once the others have loaded.
        assertFalse(logo(browser, 6) instanceof BitmapDrawable);

        click(browser, R.id.rvTvChannels, R.id.txtChannelName, "City Pulse");
        Activity player = flow.run(300);
        assertTrue(player instanceof LiveTvPlayerActivity);
        assertEquals("City Pulse", text(player, R.id.txtLivePlayerTitle));
        player.findViewById(R.id.btnLivePlayerClose).performClick();
        assertTrue(flow.run(300) instanceof LiveTvChannelsActivity);

        browser.findViewById(R.id.btnTvChannelsBack).performClick();
        Activity selector = flow.run(300);
        assertTrue(selector instanceof StreamSelectorActivity);
        selector.findViewById(R.id.cardTvChannels).performClick();
        flow.run(300).findViewById(R.id.btnTvChannelsSwitchSource).performClick();
        assertTrue(flow.run(300) instanceof StreamSelectorActivity);
        // Back and Switch source both return to the one selector already open rather than stacking
        // a second.
        assertEquals(1, Collections.frequency(flow.screens, "StreamSelectorActivity"));
    }

    @Test
    public void globalOrderRanksByHealthMixesCountriesAndHidesUnusableChannels() {
        // Known-good streams rank first: Harbour News, Metro Sports, City Pulse, with the US
        // channel between the two UK ones. Unmarked channels follow, and Canal Azur, with one bad
        // stream, comes last. Rhein Kultur's bad stream hides it, leaving six rows, and its
        // Culture category goes with it.
        available(LiveTv.channel("HarbourNews.uk"), 0);
        available(LiveTv.channel("CityPulse.uk"), 0);
        available(LiveTv.channel("MetroSports.us"), 1);
        TvStreamHealthStore.markUnavailable(LiveTv.channel("CanalAzur.fr").getStreams().get(1));
        TvStreamHealthStore.markUnavailable(LiveTv.channel(" RheinKultur.de ").getStreams().get(0));
        Activity browser = open();
        assertEquals(Arrays.asList("Harbour News", "Metro Sports", "City Pulse", "Sol Música", "Laguna TV", "Canal Azur"),
                rows(browser));
        assertEquals("All countries · 6 live channels", text(browser, R.id.txtTvChannelsSubtitle));
        assertFalse(categories(browser).contains("Culture"));

        // Narrowing to one country keeps the health order, and the category chips shrink to those
        // present among its channels.
        click(browser, R.id.tvCountryFlagContainer, 0, "\uD83C\uDDEC\uD83C\uDDE7");
        until(flow, () -> rows(browser).size() == 2);
        assertEquals(Arrays.asList("Harbour News", "City Pulse"), rows(browser));
        assertEquals("\uD83C\uDDEC\uD83C\uDDE7 United Kingdom · 2 live channels", text(browser, R.id.txtTvChannelsSubtitle));
        assertEquals(Arrays.asList("All", "Available", "News", "Entertainment", "Local Weather"), categories(browser));
        click(browser, R.id.tvCountryFlagContainer, 0, "\uD83C\uDF10 All");
        until(flow, () -> rows(browser).size() == 6);
    }

    @Test
    public void categoryChipsAndDebouncedSearchFilterTheScope() {
        Activity browser = open();
        click(browser, R.id.tvChannelCategoryContainer, 0, "Kids");
        until(flow, () -> rows(browser).size() == 1);
        assertEquals(Arrays.asList("Laguna TV"), rows(browser));

        // A category missing from the new country scope falls back to All.
        click(browser, R.id.tvChannelCategoryContainer, 0, "Sports");
        // Sports is then chosen; the country picked next has no sports channel, so the category
        // goes back to All, and the later switch to All countries shows all seven again.
        until(flow, () -> rows(browser).equals(Arrays.asList("Metro Sports")));
        click(browser, R.id.tvCountryFlagContainer, 0, "\uD83C\uDDEC\uD83C\uDDE7");
        until(flow, () -> rows(browser).size() == 2);
        click(browser, R.id.tvCountryFlagContainer, 0, "\uD83C\uDF10 All");
        until(flow, () -> rows(browser).size() == 7);

        EditText search = browser.findViewById(R.id.etTvChannelSearch);
        // The search is trimmed and ignores case, and it waits before filtering: 100 ms in, all
        // seven rows remain. Neither this term nor "germany" is in the matched channel's name, so
        // search looks beyond names.
        search.setText("  WEATHER ");
        flow.run(100);
        assertEquals(7, rows(browser).size());
        until(flow, () -> rows(browser).size() == 1);
        assertEquals(Arrays.asList("Harbour News"), rows(browser));
        search.setText("germany");
        until(flow, () -> rows(browser).equals(Arrays.asList("Rhein Kultur")));
        assertFalse(shown(browser, R.id.tvChannelsStatePanel));

        // A search with no match shows the state panel without a retry button.
        search.setText("zzz");
        until(flow, () -> rows(browser).isEmpty());
        assertTrue(shown(browser, R.id.tvChannelsStatePanel));
        assertEquals("No matching channels", text(browser, R.id.txtTvChannelsStateTitle));
        assertFalse(shown(browser, R.id.btnTvChannelsRetry));
    }

    @Test
    public void loadErrorRetriesAndAFailedPullKeepsTheList() {
        // Every request whose path holds /api/ now fails, so the first load ends in the error
        // panel with the spinner hidden.
        System.setProperty("stub.fail", "/api/");
        Activity browser = flow.launch(LiveTvChannelsActivity.class, LiveTv.intent(LiveTvChannelsActivity.class));
        until(flow, () -> shown(browser, R.id.tvChannelsStatePanel));
        assertEquals("Could not load TV", text(browser, R.id.txtTvChannelsStateTitle));
        assertEquals("Unable to load TV channels. Please try again.", text(browser, R.id.txtTvChannelsStateMessage));
        assertFalse(shown(browser, R.id.progressTvChannels));

        System.clearProperty("stub.fail");
        browser.findViewById(R.id.btnTvChannelsRetry).performClick();
        until(flow, () -> rows(browser).size() == 7);
        assertFalse(shown(browser, R.id.tvChannelsStatePanel));

        // A failed pull only shows a toast; the seven rows stay, and the refresh indicator stops.
        System.setProperty("stub.fail", "/api/");
        LiveTv.pull(browser, R.id.swipeTvChannels);
        until(flow, () -> "Could not refresh TV channels right now.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(7, rows(browser).size());
        until(flow, () -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) browser.findViewById(R.id.swipeTvChannels)).isRefreshing());
    }

    @Test
    public void anEmptyCatalogShowsItsStateAndRetryLoadsTheNetwork() throws Exception {
        // Written before the screen opens, so the first load finds an empty catalog on disk.
        LiveTv.writeCache("{\"channels\":[]}");
        Activity browser = open();
        assertEquals("No TV channels yet", text(browser, R.id.txtTvChannelsStateTitle));
        assertTrue(shown(browser, R.id.btnTvChannelsRetry));
        // Retry here goes to the network, which serves the seven channels.
        browser.findViewById(R.id.btnTvChannelsRetry).performClick();
        until(flow, () -> rows(browser).size() == 7);
        assertFalse(shown(browser, R.id.tvChannelsStatePanel));
    }

    /** The browser as the selector's TV card opens it, once its first list or state is shown. */
    private Activity open() {
        // Returns once either rows or the state panel are shown, so callers can check empty and
        // error states as well.
        Activity browser = flow.launch(LiveTvChannelsActivity.class, LiveTv.intent(LiveTvChannelsActivity.class));
        until(flow, () -> !rows(browser).isEmpty() || shown(browser, R.id.tvChannelsStatePanel));
        return browser;
    }

    private static void available(TvChannel channel, int stream) {
        TvStreamHealthStore.markAvailable(channel.getStreams().get(stream));
    }

    private static List<String> rows(Activity browser) {
        return texts(browser, R.id.rvTvChannels, R.id.txtChannelName);
    }

    private static List<String> categories(Activity browser) {
        return texts(browser, R.id.tvChannelCategoryContainer, 0);
    }

    private static Drawable logo(Activity browser, int row) {
        // The row index counts attached children, which matches the list position only because the
        // tall screen attaches every row.
        RecyclerView list = browser.findViewById(R.id.rvTvChannels);
        return ((ImageView) list.getChildAt(row).findViewById(R.id.imgChannelLogo)).getDrawable();
    }
}
