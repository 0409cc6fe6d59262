/*
 * Exercises the live TV player that is opened from the channel browser. setUp opens the browser
 * and waits for all seven channels, and each test taps a channel by name to reach the player.
 * Playback errors are raised by calling the error listener that the player set on its VideoView,
 * reached through the Robolectric shadow. The tests then read the status text, the URI and headers
 * handed to the VideoView, and the marks recorded in TvStreamHealthStore. Together they check
 * fallback to the next source, that a recently successful source is tried first with its request
 * headers, and the error panel when no source is left.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.widget.VideoView;

import com.gardalio.tvshowmovies1.AppFlow;
import com.gardalio.tvshowmovies1.R;
import com.gardalio.tvshowmovies1.activities.LiveTvChannelsActivity;
import com.gardalio.tvshowmovies1.activities.LiveTvPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Job 8: the live TV player, opened by a tap in the channel list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class LiveTvPlayerTest {
    private AppFlow flow;
    /**
     * This is the list the player opens from and returns to; the last test reads it again after
     * the player closes.
     */
    private Activity browser;

    @Before
    public void setUp() {
        flow = LiveTv.start();
        browser = flow.launch(LiveTvChannelsActivity.class, LiveTv.intent(LiveTvChannelsActivity.class));
        // Taps by name only work once the rows are bound, so setUp waits for all seven channels.
        until(flow, () -> texts(browser, R.id.rvTvChannels, R.id.txtChannelName).size() == 7);
    }

    @Test
    public void aFailedStreamFallsBackToTheNextAndPlaybackIsRecorded() {
        Activity player = play("Harbour News");
        assertEquals("Harbour News", text(player, R.id.txtLivePlayerTitle));
        assertEquals("Source 1 of 3", text(player, R.id.txtLivePlayerStatus));
        // With no health marks yet, playback starts at the first stream in the channel's list.
        assertEquals("https://cdn.harbour-news.example.com/hls/1080/index.m3u8", uri(player));

        // Firing the error listener makes the player move from source 1 to source 2 and show the
        // spinner until the new source is prepared.
        video(player).getOnErrorListener().onError(null, 1, -1004);
        assertEquals("Source 2 of 3", text(player, R.id.txtLivePlayerStatus));
        assertEquals("https://cdn.harbour-news.example.com/vod/loop.mp4", uri(player));
        assertTrue(shown(player, R.id.progressLivePlayer));
        // Preparing the second source must hide the spinner and start the video.
        video(player).getOnPreparedListener().onPrepared(null);
        assertFalse(shown(player, R.id.progressLivePlayer));
        assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());

        // The failure and the success are both recorded per stream, so the channel still counts as
        // available even though its first stream failed.
        TvChannel harbour = LiveTv.channel("HarbourNews.uk");
        assertTrue(TvStreamHealthStore.isUnavailable(harbour.getStreams().get(0)));
        assertTrue(TvStreamHealthStore.isRecentlyAvailable(harbour.getStreams().get(1)));
        assertEquals(TvStreamHealthStore.ChannelState.AVAILABLE, TvStreamHealthStore.getChannelState(harbour.getStreams()));
    }

    @Test
    public void streamsPlayWithTheirHeadersAndARecentSuccessIsTriedFirst() {
        TvChannel pulse = LiveTv.channel("CityPulse.uk");
        // Marking stream 2 as recently available before opening makes the player start there, so
        // the status reads "Source 2 of 2" and that stream sends no extra headers.
        TvStreamHealthStore.markAvailable(pulse.getStreams().get(1));
        Activity player = play("City Pulse");
        assertEquals("Source 2 of 2", text(player, R.id.txtLivePlayerStatus));
        assertEquals(Collections.emptyMap(), headers(player));

        // An error on stream 2 wraps the scan round to stream 1, whose referrer and user agent
        // must reach setVideoURI as the Referer and User-Agent headers.
        video(player).getOnErrorListener().onError(null, 1, 0);
        assertEquals("Source 1 of 2", text(player, R.id.txtLivePlayerStatus));
        Map<String, String> expected = new HashMap<>();
        expected.put("Referer", "https://citypulse.example.co.uk/");
        expected.put("User-Agent", "Mozilla/5.0 (Linux; Android 14) SampleTV/1.0");
        assertEquals(expected, headers(player));
    }

    @Test
    public void withNoStreamLeftTheErrorPanelRetriesOrClosesAndTheListDropsTheChannel() {
        // Laguna TV has a single source, so one error leaves nothing to fall back to and the error
        // panel replaces the spinner.
        Activity player = play("Laguna TV");
        video(player).getOnErrorListener().onError(null, 1, 0);
        assertTrue(shown(player, R.id.livePlayerErrorPanel));
        assertFalse(shown(player, R.id.progressLivePlayer));
        assertEquals("None of this channel's sources could be played right now.", text(player, R.id.txtLivePlayerErrorMessage));

        // Retry must hide the panel and start again from source 1, even though that source has
        // just failed.
        player.findViewById(R.id.btnLivePlayerRetry).performClick();
        assertFalse(shown(player, R.id.livePlayerErrorPanel));
        assertEquals("Source 1 of 1", text(player, R.id.txtLivePlayerStatus));
        video(player).getOnErrorListener().onError(null, 1, 0);
        assertTrue(shown(player, R.id.livePlayerErrorPanel));

        // Close returns to the browser, which must then drop the channel whose only source failed,
        // leaving six rows and an updated subtitle.
        player.findViewById(R.id.btnLivePlayerClose).performClick();
        assertTrue(flow.run(300) instanceof LiveTvChannelsActivity);
        until(flow, () -> texts(browser, R.id.rvTvChannels, R.id.txtChannelName).size() == 6);
        assertFalse(texts(browser, R.id.rvTvChannels, R.id.txtChannelName).contains("Laguna TV"));
        assertEquals("All countries · 6 live channels", text(browser, R.id.txtTvChannelsSubtitle));
    }

    /**
     * Taps a channel row by its name and returns the activity the tap opened, failing at once if
     * that is not the player.
     */
    private Activity play(String name) {
        click(browser, R.id.rvTvChannels, R.id.txtChannelName, name);
        Activity player = flow.run(100);
        assertTrue(player instanceof LiveTvPlayerActivity);
        return player;
    }

    /**
     * The shadow exposes the listeners the player installed and the playback state it requested.
     */
    private static ShadowVideoView video(Activity player) {
        return shadowOf((VideoView) player.findViewById(R.id.livePlayerView));
    }

    /** VideoView keeps the address and headers of setVideoURI(uri, headers) in its own fields. */
    private static String uri(Activity player) {
        return ((Uri) ReflectionHelpers.getField(player.findViewById(R.id.livePlayerView), "mUri")).toString();
    }

    private static Map<String, String> headers(Activity player) {
        // The field holds the map from the last setVideoURI call, so an empty map means that
        // stream was set with no extra headers.
        return ReflectionHelpers.getField(player.findViewById(R.id.livePlayerView), "mHeaders");
    }
}
