/*
 * Tests TvRepository against the stubbed catalog API. setUp starts a fresh app and takes the
 * repository singleton. Each call is wrapped by request, whose Recorder keeps every delivered
 * result along with one fromCache flag per delivery, the error texts and completion. The first
 * test checks how raw channel, stream and country rows become the catalog. The others check that
 * early callers share one load, that the memory and disk caches answer first, when an older disk
 * cache starts a network refresh, and which error text each failure gives. Failures come from the
 * stub.fail property and LiveTv.offline, and LiveTv.restart gives a repository that has only the
 * disk cache to go on.
 */
package com.gardalio.tvshowmovies1.livetv;

import static com.gardalio.tvshowmovies1.livetv.LiveTv.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 11: the live TV data calls, the catalog mapping and the load rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class TvRepositoryTest {
    /**
     * This is the error text when there is neither a network nor a readable disk cache; the last
     * test also reaches it with a corrupt cache file.
     */
    private static final String OFFLINE_NO_CACHE = "No internet connection and no cached TV data yet.";

    private TvRepository repository;

    @Before
    public void setUp() {
        LiveTv.start();
        repository = TvRepository.getInstance(LiveTv.app());
    }

    @After
    public void tearDown() {
        // The failure switch is a JVM-wide system property, so it is cleared even when a test
        // stops on a failed assertion.
        System.clearProperty("stub.fail");
    }

    @Test
    public void sampleApiIsMappedByTheCatalogRules() {
        LiveTv.Recorder<TvRepository.CatalogData> result = request(r -> repository.getCatalogData(false, r));
        // A single false flag means one delivery, from the network, with no cached answer before
        // it.
        assertEquals(Arrays.asList(false), result.fromCache);
        TvRepository.CatalogData data = result.last();

        List<String> countries = new ArrayList<>();
        // Each country is flattened to its code, name, flag and channel count so the whole list is
        // compared in one assertion, in the order the repository returns it.
        for (TvCountry country : data.getCountries()) {
            countries.add(country.getCode() + " " + country.getName() + " " + country.getFlag() + " " + country.getChannelCount());
        }
        // Canada's only channel is closed; Italy has no countries.json row; "de" is normalized.
        assertEquals(Arrays.asList("FR France \uD83C\uDDEB\uD83C\uDDF7 1", "DE Germany \uD83C\uDDE9\uD83C\uDDEA 1",
                "IT Italy \uD83C\uDDEE\uD83C\uDDF9 1", "ES Spain \uD83C\uDDEA\uD83C\uDDF8 1",
                "UK United Kingdom \uD83C\uDDEC\uD83C\uDDE7 2", "US United States \uD83C\uDDFA\uD83C\uDDF8 1"), countries);

        // Dropped: NSFW, closed, blank country, only .mpd / scheme-less streams, a repeated id.
        List<String> ids = new ArrayList<>();
        // The ids are sorted because this assertion is about which channels survive, not their
        // order; the padded id sorts first because a space comes before letters.
        for (TvChannel channel : data.getChannels()) ids.add(channel.getId());
        Collections.sort(ids);
        assertEquals(Arrays.asList(" RheinKultur.de ", "CanalAzur.fr", "CityPulse.uk", "HarbourNews.uk", "LagunaTV.it",
                "MetroSports.us", "SolMusica.es"), ids);

        TvChannel harbour = LiveTv.channel("HarbourNews.uk");
        assertEquals(Arrays.asList("News", "Local Weather"), harbour.getCategories());
        assertEquals(Arrays.asList("https://cdn.harbour-news.example.com/hls/1080/index.m3u8",
                "https://cdn.harbour-news.example.com/vod/loop.mp4",
                "http://live.harbour-news.example.net/hls/index.m3u8"), urls(harbour));
        // The quality is filled in while the missing label comes back as an empty string rather
        // than null.
        assertEquals("1080p", harbour.getStreams().get(0).getQuality());
        assertEquals("", harbour.getStreams().get(0).getLabel());
        // The logo is expected as the stub server's origin followed by the path, so a relative
        // logo path ends up as a full address.
        assertEquals(LiveTv.origin() + "/logos/harbour-news.png", harbour.getLogoUrl());
        // Search text is keyed by country code and channel id joined by a bar, and it includes the
        // country name in lower case.
        assertTrue(data.getSearchTextByChannelKey().get("UK|HarbourNews.uk").contains("united kingdom"));

        TvChannel pulse = LiveTv.channel("CityPulse.uk");
        assertEquals(LiveTv.origin() + "/logos/city-pulse.png", pulse.getLogoUrl());
        // Referrer and user agent are kept per stream; the player test checks that they reach the
        // video request as headers.
        assertEquals("https://citypulse.example.co.uk/", pulse.getStreams().get(0).getReferrer());
        assertEquals("Mozilla/5.0 (Linux; Android 14) SampleTV/1.0", pulse.getStreams().get(0).getUserAgent());

        // The first row wins over the repeated id; rtmp, "https//" and a URL with a space are dropped.
        TvChannel metro = LiveTv.channel("MetroSports.us");
        assertEquals("Metro Sports", metro.getName());
        assertEquals(Arrays.asList("Sports"), metro.getCategories());
        // Of the repeated row's streams, only these two https addresses survive, in their listed
        // order.
        assertEquals(Arrays.asList("https://metrosports.example.com/live/master.m3u8",
                "https://backup.metrosports.example.com/live/index.m3u8"), urls(metro));
        assertEquals("https://logos.example.com/metro-sports/logo.webp", metro.getLogoUrl());

        // A plain http address is kept, so the scheme check drops rtmp and malformed addresses,
        // not http.
        assertEquals("http://canal-azur.example.fr/live/480/index.m3u8", urls(LiveTv.channel("CanalAzur.fr")).get(0));
        assertEquals("https://logos.example.com/canal-azur/logo.svg", LiveTv.channel("CanalAzur.fr").getLogoUrl());
        assertEquals("https://logos.example.com/sol-musica/logo-a.png", LiveTv.channel("SolMusica.es").getLogoUrl());
        assertEquals("https://solmusica.example.es/live/index.m3u8", urls(LiveTv.channel("SolMusica.es")).get(0));
        // A channel with no logo gets null rather than an empty string.
        assertNull(LiveTv.channel("LagunaTV.it").getLogoUrl());
        // A padded channel id still finds the streams listed under the trimmed id.
        TvChannel rhein = LiveTv.channel(" RheinKultur.de ");
        assertEquals(Arrays.asList("Documentary", "Culture"), rhein.getCategories());
        assertEquals(1, rhein.getStreams().size());
    }

    @Test
    public void callersShareOneLoadThenMemoryAndForcedRefreshesFetchAgain() {
        List<LiveTv.Recorder<?>> all = new ArrayList<>();
        LiveTv.Recorder<List<TvCountry>> countries = new LiveTv.Recorder<>();
        LiveTv.Recorder<List<TvChannel>> channels = new LiveTv.Recorder<>();
        LiveTv.Recorder<List<TvChannel>> uk = new LiveTv.Recorder<>();
        // Four callers start before any load finishes. All must complete with exactly one network
        // delivery, and the channels list must be the same object as the one inside the catalog
        // data, which shows they shared a single load.
        repository.getCountries(false, countries);
        repository.getAllChannels(false, channels);
        repository.getChannels("uk", false, uk);
        repository.preloadCatalog();
        LiveTv.Recorder<TvRepository.CatalogData> data = request(r -> repository.getCatalogData(false, r));
        all.addAll(Arrays.asList(countries, channels, uk, data));
        for (LiveTv.Recorder<?> recorder : all) {
            assertTrue(recorder.complete);
            assertEquals(Arrays.asList(false), recorder.fromCache);
        }
        assertSame(channels.last(), data.last().getChannels());
        assertEquals(6, countries.last().size());
        // A lowercase "uk" still selects the UK channels, with City Pulse first.
        assertEquals("City Pulse", uk.last().get(0).getName());
        assertEquals(2, uk.last().size());

        // From memory at once, with no new load while the catalog is fresh.
        LiveTv.Recorder<List<TvChannel>> again = new LiveTv.Recorder<>();
        // While the catalog is fresh, a second call completes before returning, from memory, with
        // the same list object and no new load.
        repository.getAllChannels(false, again);
        assertTrue(again.complete);
        assertEquals(Arrays.asList(true), again.fromCache);
        assertSame(channels.last(), again.last());

        // A forced refresh still delivers the cached list first, then a new list object from the
        // network with the same seven channels.
        LiveTv.Recorder<List<TvChannel>> forced = channels(repository, true);
        assertEquals(Arrays.asList(true, false), forced.fromCache);
        assertEquals(7, forced.last().size());
        assertTrue(forced.last() != channels.last());
    }

    @Test
    public void anOldCatalogRefreshesUnlessAnAttemptWasMadeInTheLastFiveMinutes() throws Exception {
        // The first load writes the disk cache; its text is then rewritten with an older
        // savedAtMillis so that restarted repositories see different ages.
        countries(repository, false);
        String cache = LiveTv.readCache();
        // Ages of 29 and 31 minutes fall on either side of the point where a disk catalog counts
        // as old: at 29 the restarted repository answers from disk only, at 31 a network result
        // follows.
        LiveTv.writeCache(savedMinutesAgo(cache, 29));
        assertEquals(Arrays.asList(true), channels(LiveTv.restart(), false).fromCache);

        LiveTv.writeCache(savedMinutesAgo(cache, 31));
        assertEquals(Arrays.asList(true, false), channels(LiveTv.restart(), false).fromCache);

        // When a background refresh fails, the caller still gets the disk result and no error.
        // Because that attempt was recent, a second unforced call does not try again even with the
        // network back; only a forced call does.
        LiveTv.writeCache(savedMinutesAgo(cache, 31));
        TvRepository restarted = LiveTv.restart();
        System.setProperty("stub.fail", "/api/");
        LiveTv.Recorder<List<TvChannel>> failed = channels(restarted, false);
        assertEquals(Arrays.asList(true), failed.fromCache);
        assertEquals(Collections.emptyList(), failed.errors);
        System.clearProperty("stub.fail");
        assertEquals(Arrays.asList(true), channels(restarted, false).fromCache);
        assertEquals(Arrays.asList(true, false), channels(restarted, true).fromCache);
    }

    @Test
    public void diskCacheServesANewProcessAndErrorsNameTheirCause() throws Exception {
        // With no cache at all, a network failure is reported as the general load error and no
        // data is delivered.
        System.setProperty("stub.fail", "/api/");
        LiveTv.Recorder<List<TvCountry>> failed = countries(repository, false);
        assertEquals(Arrays.asList("Unable to load TV channels. Please try again."), failed.errors);
        assertTrue(failed.data.isEmpty());
        System.clearProperty("stub.fail");

        // Offline with nothing cached gives the offline error instead.
        LiveTv.offline();
        assertEquals(Arrays.asList(OFFLINE_NO_CACHE), countries(repository, false).errors);

        // An online start loads the catalog and writes it to disk. Going offline and restarting
        // then serves the six countries from disk with no error.
        LiveTv.start();
        countries(TvRepository.getInstance(LiveTv.app()), false);
        LiveTv.offline();
        TvRepository restarted = LiveTv.restart();
        LiveTv.Recorder<List<TvCountry>> cached = countries(restarted, false);
        assertEquals(Arrays.asList(true), cached.fromCache);
        assertEquals(6, cached.last().size());
        assertEquals(Collections.emptyList(), cached.errors);

        // Forcing a refresh while offline still delivers the disk result, and adds an error saying
        // the refresh could not run offline.
        LiveTv.Recorder<List<TvCountry>> forcedOffline = countries(restarted, true);
        assertEquals(Arrays.asList(true), forcedOffline.fromCache);
        assertEquals(Arrays.asList("Could not refresh TV channels while offline."), forcedOffline.errors);

        LiveTv.start();
        System.setProperty("stub.fail", "/api/");
        TvRepository online = TvRepository.getInstance(LiveTv.app());
        // Online but with the API failing, a forced refresh reports the refresh wording, not the
        // first-load error.
        assertEquals(Arrays.asList("Could not refresh TV channels right now."),
                countries(online, true).errors);

        // A cache file that is not JSON is treated as missing, so offline gives the no-cache
        // error.
        LiveTv.writeCache("{not json");
        LiveTv.offline();
        TvRepository corrupt = LiveTv.restart();
        assertEquals(Arrays.asList(OFFLINE_NO_CACHE), countries(corrupt, false).errors);
    }

    /**
     * Both helpers wrap one repository call in request, so the returned recorder holds everything
     * that call delivered.
     */
    private static LiveTv.Recorder<List<TvChannel>> channels(TvRepository repository, boolean force) {
        return request(r -> repository.getAllChannels(force, r));
    }

    private static LiveTv.Recorder<List<TvCountry>> countries(TvRepository repository, boolean force) {
        return request(r -> repository.getCountries(force, r));
    }

    /**
     * Rewrites only the first savedAtMillis number in the cache JSON so the cache looks written
     * that many minutes ago; for 31 minutes the stamp moves back 1,860,000 ms, computed in long
     * arithmetic.
     */
    private static String savedMinutesAgo(String cache, int minutes) {
        long savedAt = System.currentTimeMillis() - minutes * 60_000L;
        return cache.replaceFirst("\"savedAtMillis\":\\d+", "\"savedAtMillis\":" + savedAt);
    }

    /**
     * Stream addresses in the order the catalog keeps them.
     */
    private static List<String> urls(TvChannel channel) {
        List<String> urls = new ArrayList<>();
        for (TvStream stream : channel.getStreams()) urls.add(stream.getUrl());
        return urls;
    }
}
