/*
 * Checks TvStreamHealthStore's per-stream marks directly on synthetic streams, with no screen
 * involved, and setUp starts a fresh app before each test. One test follows how the channel state
 * and the usable-stream count change as streams are marked failed or successful and as failures
 * are cleared. The other checks where findNextAvailableIndex lands for different start indexes,
 * including ones outside the list.
 */
package com.gardalio.tvshowmovies1.livetv;

import static com.gardalio.tvshowmovies1.livetv.TvStreamHealthStore.ChannelState.AVAILABLE;
import static com.gardalio.tvshowmovies1.livetv.TvStreamHealthStore.ChannelState.FAILED_WITH_FALLBACK;
import static com.gardalio.tvshowmovies1.livetv.TvStreamHealthStore.ChannelState.UNKNOWN;
import static com.gardalio.tvshowmovies1.livetv.TvStreamHealthStore.ChannelState.UNUSABLE;
import static com.gardalio.tvshowmovies1.livetv.TvStreamHealthStore.clearUnavailable;
import static com.gardalio.tvshowmovies1.livetv.TvStreamHealthStore.countUsableStreams;
import static com.gardalio.tvshowmovies1.livetv.TvStreamHealthStore.findNextAvailableIndex;
import static com.gardalio.tvshowmovies1.livetv.TvStreamHealthStore.getChannelState;
import static com.gardalio.tvshowmovies1.livetv.TvStreamHealthStore.markAvailable;
import static com.gardalio.tvshowmovies1.livetv.TvStreamHealthStore.markUnavailable;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The stream health the player records and the channel list reads (jobs 6 and 8). */
@RunWith(RobolectricTestRunner.class)
public class TvStreamHealthStoreTest {

    @Before
    public void setUp() {
        LiveTv.start();
    }

    @Test
    public void channelStateFollowsTheMarks() {
        List<TvStream> streams = streams("a", "b", "c");
        // With no marks at all the state is UNKNOWN; one failure with two unmarked streams left
        // gives FAILED_WITH_FALLBACK and a usable count of two.
        assertEquals(UNKNOWN, getChannelState(streams));
        markUnavailable(streams.get(0));
        assertEquals(FAILED_WITH_FALLBACK, getChannelState(streams));
        assertEquals(2, countUsableStreams(streams));
        markAvailable(streams.get(1));
        // A single recent success makes the channel AVAILABLE; failing every stream makes it
        // UNUSABLE.
        assertEquals(AVAILABLE, getChannelState(streams));
        markUnavailable(streams.get(1));
        markUnavailable(streams.get(2));
        assertEquals(UNUSABLE, getChannelState(streams));
        // An empty list, and a list whose only address is blank, are both UNUSABLE rather than
        // UNKNOWN.
        assertEquals(UNUSABLE, getChannelState(Collections.<TvStream>emptyList()));
        assertEquals(UNUSABLE, getChannelState(streams(" ")));

        // A success moves a stream off the failed side; clearing drops only failures.
        markAvailable(streams.get(0));
        assertEquals(AVAILABLE, getChannelState(streams));
        // clearUnavailable removes the failure marks on streams 1 and 2, so all three count as
        // usable, and the success on stream 0 keeps the channel AVAILABLE.
        clearUnavailable(streams);
        assertEquals(3, countUsableStreams(streams));
        assertEquals(AVAILABLE, getChannelState(streams));
    }

    @Test
    public void nextIndexScanMovesForwardWrapsAndPrefersRecentSuccessOnlyFromTheStart() {
        List<TvStream> streams = streams("a", "b", "c", "d");
        markUnavailable(streams.get(3));
        // With only index 3 failed, a start of 3 skips it and wraps to 0, and a start of 9, past
        // the end of four streams, also gives 0.
        assertEquals(0, findNextAvailableIndex(streams, 3));
        assertEquals(0, findNextAvailableIndex(streams, 9));
        markAvailable(streams.get(2));
        // Once stream 2 has a recent success, a scan from 0 or from a negative start jumps to it,
        // but a scan from 1 returns 1; the preference applies only when starting from the
        // beginning.
        assertEquals(2, findNextAvailableIndex(streams, 0));
        assertEquals(2, findNextAvailableIndex(streams, -3));
        assertEquals(1, findNextAvailableIndex(streams, 1));
        markUnavailable(streams.get(0));
        markUnavailable(streams.get(1));
        markUnavailable(streams.get(2));
        // With every stream failed, or with no streams at all, the result is -1.
        assertEquals(-1, findNextAvailableIndex(streams, 0));
        assertEquals(-1, findNextAvailableIndex(Collections.<TvStream>emptyList(), 0));
    }

    /**
     * Blank names are kept as the address so the blank-URL case can be built; other names become
     * distinct https addresses, and empty strings fill the other four TvStream fields.
     */
    private static List<TvStream> streams(String... names) {
        List<TvStream> streams = new ArrayList<>();
        for (String name : names) {
            streams.add(new TvStream(name.trim().isEmpty() ? name : "https://health.example/" + name + ".m3u8", "", "", "", ""));
        }
        return streams;
    }
}
