/*
 * Loads a live TV catalog from a remote IPTV source, keeps the raw payload as a JSON file in app
 * storage, and turns it into sorted per-country channel lists. Every public getter goes through
 * loadCatalog, which hands back any in-memory catalog at once and queues a CatalogRequest. A
 * single-thread executor then runs runCatalogLoad: it reads the disk cache, decides whether a
 * refresh is due, fetches, rebuilds through buildCatalog and rewrites the cache. The catalog, the
 * request queue and the refresh flags are shared under catalogLock, and callbacks run on the main
 * thread, with each queued request ending in onComplete from finishCatalogLoad.
 */
package com.gardalio.tvshowmovies1.livetv;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.gardalio.tvshowmovies1.livetv.raw.IptvCatalogCache;
import com.gardalio.tvshowmovies1.livetv.raw.IptvCategory;
import com.gardalio.tvshowmovies1.livetv.raw.IptvChannel;
import com.gardalio.tvshowmovies1.livetv.raw.IptvCountry;
import com.gardalio.tvshowmovies1.livetv.raw.IptvLogo;
import com.gardalio.tvshowmovies1.livetv.raw.IptvStream;
import com.gardalio.tvshowmovies1.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TvRepository {

    private static final String TAG = "LiveTV.Repository";
    private static final String CACHE_DIR = "livetv";
    private static final String CACHE_FILE = "iptv_catalog_cache.json";
    /**
     * Minimum gap of 300000 ms (5 minutes) between network attempts for non-forced loads, measured
     * from lastRefreshAttemptMillis whether or not the attempt succeeded.
     */
    private static final long REFRESH_THROTTLE_MS = 5 * 60 * 1000L;
    /**
     * A catalog whose update time is more than 1800000 ms (30 minutes) old is refreshed by a
     * non-forced load, as long as the throttle above has passed.
     */
    private static final long BACKGROUND_REFRESH_INTERVAL_MS = 30 * 60 * 1000L;

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * before construction has finished.
     */
    private static volatile TvRepository instance;

    /**
     * Loads are also kept to one at a time by catalogLoadInProgress, so this single worker mostly
     * keeps disk and network work off the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IptvService service;
    private final Context appContext;
    private final Gson gson = new Gson();
    /**
     * Guards memoryCatalog, pendingCatalogRequests, both in-progress flags and
     * lastRefreshAttemptMillis; the callback work itself always happens outside this lock.
     */
    private final Object catalogLock = new Object();
    /**
     * Requests that joined the running load; each one receives data or errors from it, and
     * finishCatalogLoad completes them all and empties the list.
     */
    private final List<CatalogRequest> pendingCatalogRequests = new ArrayList<>();

    private TvCatalog memoryCatalog;
    private boolean catalogLoadInProgress;
    /**
     * Set when any queued request asked for a forced refresh; runCatalogLoad reads it only once,
     * so a force that arrives after that read does not change the running load.
     */
    private boolean inFlightForceRefresh;
    private long lastRefreshAttemptMillis;

    private TvRepository(@NonNull Context context) {
        // The application context is kept so the process-wide singleton holds no short-lived
        // activity context.
        appContext = context.getApplicationContext();
        service = new IptvService(gson);
    }

    /**
     * The context is used only by the first call that creates the instance; later calls ignore it.
     */
    public static TvRepository getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (TvRepository.class) {
                if (instance == null) {
                    instance = new TvRepository(context);
                }
            }
        }
        return instance;
    }

    /**
     * A request may get onData more than once, cached data first and fresh data later, may get
     * onError after cached data, and always ends with onComplete.
     */
    public interface DataCallback<T> {
        void onData(@NonNull T data, boolean fromCache);

        void onError(@NonNull String message);

        void onComplete();
    }

    /**
     * Non-forced load whose only effect is to fill memoryCatalog, from disk or network, so later
     * getters can answer at once.
     */
    public void preloadCatalog() {
        loadCatalog(false, new DataCallback<TvCatalog>() {
            @Override
            public void onData(@NonNull TvCatalog catalog, boolean fromCache) {
                // Catalog retained in memory.
            }

            @Override
            public void onError(@NonNull String message) {
                Log.d(TAG, "TV catalog preload skipped: " + message);
            }

            @Override
            public void onComplete() {
                // Nothing to do.
            }
        });
    }

    /**
     * Thin adapter over loadCatalog that maps each catalog delivery to its country list and passes
     * errors and completion straight through; the getters below follow the same pattern.
     */
    public void getCountries(boolean forceRefresh, @NonNull DataCallback<List<TvCountry>> callback) {
        loadCatalog(forceRefresh, new DataCallback<TvCatalog>() {
            @Override
            public void onData(@NonNull TvCatalog catalog, boolean fromCache) {
                callback.onData(catalog.getCountries(), fromCache);
            }

            @Override
            public void onError(@NonNull String message) {
                callback.onError(message);
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    public void getAllChannels(boolean forceRefresh, @NonNull DataCallback<List<TvChannel>> callback) {
        loadCatalog(forceRefresh, new DataCallback<TvCatalog>() {
            @Override
            public void onData(@NonNull TvCatalog catalog, boolean fromCache) {
                callback.onData(catalog.getAllChannels(), fromCache);
            }

            @Override
            public void onError(@NonNull String message) {
                callback.onError(message);
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    /**
     * The country code is passed as given to TvCatalog.getChannels; buildCatalog stores its keys
     * trimmed and upper-cased.
     */
    public void getChannels(@NonNull String countryCode, boolean forceRefresh, @NonNull DataCallback<List<TvChannel>> callback) {
        loadCatalog(forceRefresh, new DataCallback<TvCatalog>() {
            @Override
            public void onData(@NonNull TvCatalog catalog, boolean fromCache) {
                callback.onData(catalog.getChannels(countryCode), fromCache);
            }

            @Override
            public void onError(@NonNull String message) {
                callback.onError(message);
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    /**
     * Wraps each delivered catalog in a new CatalogData, so a cached delivery and a fresh one give
     * two separate snapshots.
     */
    public void getCatalogData(boolean forceRefresh, @NonNull DataCallback<CatalogData> callback) {
        loadCatalog(forceRefresh, new DataCallback<TvCatalog>() {
            @Override
            public void onData(@NonNull TvCatalog catalog, boolean fromCache) {
                callback.onData(new CatalogData(catalog), fromCache);
            }

            @Override
            public void onError(@NonNull String message) {
                callback.onError(message);
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    /**
     * Decides under the lock whether to serve memory only, join a running load, or start a new
     * one. Delivery happens only after the lock is released, so callback code cannot run while
     * catalogLock is held.
     */
    private void loadCatalog(boolean forceRefresh, @NonNull DataCallback<TvCatalog> callback) {
        CatalogRequest request = new CatalogRequest(callback, forceRefresh);
        TvCatalog memory;
        boolean shouldStart;
        boolean refreshNotDue;
        synchronized (catalogLock) {
            memory = memoryCatalog;
            if (memory != null) {
                // Marks the request as already served, so the disk-cache notification skips it,
                // and a later failure reports to it only when it forced a refresh.
                request.hasEmittedData = true;
                refreshNotDue = !shouldRefreshLocked(memory, forceRefresh);
            } else {
                refreshNotDue = false;
            }

            // With no memory catalog, the request always joins the queue, because
            // shouldRefreshLocked is true for a null catalog.
            if (!refreshNotDue) {
                pendingCatalogRequests.add(request);
                if (forceRefresh) {
                    // A forced request that joins a running load raises the shared flag; when this
                    // call starts the load itself, the next lines set the flag to its own value.
                    inFlightForceRefresh = true;
                }
                shouldStart = !catalogLoadInProgress;
                if (shouldStart) {
                    catalogLoadInProgress = true;
                    inFlightForceRefresh = forceRefresh;
                }
            } else {
                shouldStart = false;
            }
        }

        // On the main thread the caller receives the cached catalog synchronously, before
        // loadCatalog returns.
        if (memory != null) {
            deliverData(callback, memory, true);
        }
        // A request that needs no refresh never enters the queue, so it is completed here rather
        // than by finishCatalogLoad.
        if (refreshNotDue) {
            deliverComplete(callback);
            return;
        }
        if (shouldStart) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    runCatalogLoad();
                }
            });
        }
    }

    /**
     * Runs on the executor. Order: memory or disk, deliver cached data, check refresh need, check
     * network, fetch, deliver fresh data, write cache, and finally complete all queued requests.
     */
    private void runCatalogLoad() {
        try {
            TvCatalog memory;
            synchronized (catalogLock) {
                memory = memoryCatalog;
            }
            if (memory == null) {
                // The disk cache is read only when nothing is in memory, which in practice is the
                // first load in the process.
                TvCatalog disk = readCachedCatalog();
                if (disk != null) {
                    memory = disk;
                    synchronized (catalogLock) {
                        memoryCatalog = memory;
                    }
                }
            }

            if (memory != null) {
                // firstDeliveryOnly is true, so requests already given the memory catalog in
                // loadCatalog are not handed the same data again.
                notifyCatalogData(memory, true, true);
            }

            boolean needRefresh;
            synchronized (catalogLock) {
                // The throttle and age checks are repeated here because the catalog may have just
                // come from disk and may be fresh enough on its own.
                needRefresh = shouldRefreshLocked(memory, inFlightForceRefresh);
            }
            if (memory != null && !needRefresh) {
                return;
            }

            // Offline with no data, requests get the first message; requests already holding data
            // get the second message only if they forced a refresh.
            if (!NetworkUtils.isNetworkAvailable(appContext)) {
                notifyCatalogError(
                        "No internet connection and no cached TV data yet.",
                        "Could not refresh TV channels while offline."
                );
                return;
            }

            synchronized (catalogLock) {
                // Recorded before the fetch, so even a failed fetch stops non-forced loads from
                // retrying for the next 5 minutes.
                lastRefreshAttemptMillis = System.currentTimeMillis();
            }
            IptvCatalogCache cache = service.fetchCatalog();
            TvCatalog fresh = buildCatalog(cache);
            synchronized (catalogLock) {
                memoryCatalog = fresh;
            }
            // Fresh data goes to every queued request, including those already given cached data,
            // with fromCache set to false.
            notifyCatalogData(fresh, false, false);
            // The cache is written after delivery so file writing does not delay the UI; a write
            // failure is swallowed and only means no disk copy next time.
            writeCache(cache);
        } catch (Exception e) {
            Log.w(TAG, "TV catalog load failed", e);
            notifyCatalogError(
                    "Unable to load TV channels. Please try again.",
                    "Could not refresh TV channels right now."
            );
        } finally {
            // Runs after every return and exception path; without it catalogLoadInProgress would
            // stay true, so no later load would ever start, and queued callers would never
            // complete.
            finishCatalogLoad();
        }
    }

    /**
     * Joins the file's lines without separators, which is harmless for the compact single-line
     * JSON a default Gson writes. Any read or parse failure returns null and is treated as having
     * no cache.
     */
    private TvCatalog readCachedCatalog() {
        File file = getCacheFile();
        if (!file.exists()) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(file),
                        StandardCharsets.UTF_8
                )
        )) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            IptvCatalogCache cache = gson.fromJson(builder.toString(), IptvCatalogCache.class);
            return cache == null ? null : buildCatalog(cache);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Overwrites the whole file, creating the livetv directory first when needed; the mkdirs
     * result is not checked because a failed open is caught just below.
     */
    private void writeCache(@NonNull IptvCatalogCache cache) {
        File file = getCacheFile();
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }

        try (OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(file, false),
                StandardCharsets.UTF_8
        )) {
            gson.toJson(cache, writer);
        } catch (IOException ignored) {
        }
    }

    private File getCacheFile() {
        return new File(new File(appContext.getFilesDir(), CACHE_DIR), CACHE_FILE);
    }

    /**
     * Joins the raw tables into channels grouped by upper-case country code. A channel is kept
     * only if it is usable, not a duplicate within its country, and has at least one supported
     * stream.
     */
    @NonNull
    private TvCatalog buildCatalog(IptvCatalogCache cache) {
        IptvCatalogCache source = cache == null ? new IptvCatalogCache() : cache;
        // A missing or non-positive saved time makes the catalog count as updated now, so
        // shouldRefreshLocked treats it as fresh for the next 30 minutes.
        long updatedAt = source.savedAtMillis > 0L ? source.savedAtMillis : System.currentTimeMillis();

        Map<String, IptvCountry> countriesByCode = mapCountries(source.countries);
        Map<String, String> categoryNames = mapCategories(source.categories);
        Map<String, List<TvStream>> streamsByChannel = mapStreams(source.streams);
        Map<String, String> logosByChannel = mapLogos(source.logos);

        Map<String, List<TvChannel>> channelsByCountry = new HashMap<>(capacityFor(countriesByCode.size()));
        Set<String> seenChannels = new HashSet<>(capacityFor(source.channels == null ? 0 : source.channels.size()));
        int acceptedChannels = 0;

        if (source.channels != null) {
            for (IptvChannel rawChannel : source.channels) {
                if (!isUsableChannel(rawChannel)) {
                    continue;
                }

                String countryCode = normalizeCountryCode(rawChannel.country);
                // The duplicate key is country plus trimmed id, for example "US|abc.us", so a
                // repeated row is dropped only within the same country and the first row wins.
                String dedupeKey = countryCode + "|" + rawChannel.id.trim();
                if (!seenChannels.add(dedupeKey)) {
                    continue;
                }

                List<TvStream> streams = streamsByChannel.get(rawChannel.id.trim());
                // Channels with no playable stream after mapStreams filtering are dropped
                // entirely, and they are not counted in acceptedChannels.
                if (streams == null || streams.isEmpty() || countryCode.isEmpty()) {
                    continue;
                }

                IptvCountry country = countriesByCode.get(countryCode);
                // Country metadata is optional; without a usable name the code is turned into a
                // display name by fallbackCountryName.
                String countryName = country != null && !isBlank(country.name)
                        ? country.name
                        : fallbackCountryName(countryCode);

                List<String> categories = formatCategories(rawChannel.categories, categoryNames);
                TvChannel channel = new TvChannel(
                        rawChannel.id,
                        rawChannel.name.trim(),
                        countryCode,
                        countryName,
                        logosByChannel.get(rawChannel.id),
                        categories,
                        streams
                );

                List<TvChannel> list = channelsByCountry.get(countryCode);
                if (list == null) {
                    list = new ArrayList<>();
                    channelsByCountry.put(countryCode, list);
                }
                list.add(channel);
                acceptedChannels++;
            }
        }

        // Channel lists are sorted by name ignoring case, after all channels are added, so the
        // order of the raw rows does not matter.
        for (List<TvChannel> list : channelsByCountry.values()) {
            Collections.sort(list, new Comparator<TvChannel>() {
                @Override
                public int compare(TvChannel first, TvChannel second) {
                    return first.getName().compareToIgnoreCase(second.getName());
                }
            });
        }

        // Countries come only from channelsByCountry, so a country listed in the raw data but left
        // with no accepted channels does not appear; each entry carries its channel count.
        List<TvCountry> countries = new ArrayList<>();
        for (Map.Entry<String, List<TvChannel>> entry : channelsByCountry.entrySet()) {
            String code = entry.getKey();
            IptvCountry raw = countriesByCode.get(code);
            String name = raw != null && !isBlank(raw.name) ? raw.name : fallbackCountryName(code);
            // A raw flag is preferred; otherwise one is built from a two-letter code, and any
            // other code length gives an empty flag.
            String flag = raw != null && !isBlank(raw.flag) ? raw.flag : flagFromCountryCode(code);
            countries.add(new TvCountry(code, name, flag, entry.getValue().size()));
        }
        Collections.sort(countries, new Comparator<TvCountry>() {
            @Override
            public int compare(TvCountry first, TvCountry second) {
                return first.getName().compareToIgnoreCase(second.getName());
            }
        });

        Log.d(TAG, "catalog mapped countries=" + countries.size()
                + " channels=" + acceptedChannels
                + " streams=" + countMappedStreams(streamsByChannel)
                + " rawChannels=" + (source.channels == null ? 0 : source.channels.size())
                + " rawStreams=" + (source.streams == null ? 0 : source.streams.size()));
        return new TvCatalog(countries, channelsByCountry, updatedAt);
    }

    /**
     * Keys are trimmed, upper-cased codes; when two rows share a code, the later row replaces the
     * earlier one.
     */
    private Map<String, IptvCountry> mapCountries(List<IptvCountry> rows) {
        Map<String, IptvCountry> map = new HashMap<>(capacityFor(rows == null ? 0 : rows.size()));
        if (rows == null) {
            return map;
        }
        for (IptvCountry row : rows) {
            if (row == null) {
                continue;
            }
            String code = normalizeCountryCode(row.code);
            if (!code.isEmpty()) {
                map.put(code, row);
            }
        }
        return map;
    }

    /**
     * Maps lower-cased trimmed category ids to trimmed display names, so lookups in
     * formatCategories ignore case and surrounding spaces.
     */
    private Map<String, String> mapCategories(List<IptvCategory> rows) {
        Map<String, String> map = new HashMap<>(capacityFor(rows == null ? 0 : rows.size()));
        if (rows == null) {
            return map;
        }
        for (IptvCategory row : rows) {
            if (row == null || isBlank(row.id) || isBlank(row.name)) {
                continue;
            }
            map.put(row.id.trim().toLowerCase(Locale.US), row.name.trim());
        }
        return map;
    }

    /**
     * Groups supported stream URLs by trimmed channel id, drops repeated channel-and-URL pairs,
     * then orders each channel's streams from highest to lowest streamScore.
     */
    private Map<String, List<TvStream>> mapStreams(List<IptvStream> rows) {
        Map<String, List<TvStream>> map = new LinkedHashMap<>(capacityFor(rows == null ? 0 : rows.size()));
        Set<String> seenStreams = new HashSet<>(capacityFor(rows == null ? 0 : rows.size()));
        if (rows == null) {
            return map;
        }

        for (IptvStream row : rows) {
            if (row == null || isBlank(row.channel) || isBlank(row.url)) {
                continue;
            }

            String channelId = row.channel.trim();
            String streamUrl = row.url.trim();
            if (!isSupportedStreamUrl(streamUrl)) {
                continue;
            }
            if (!seenStreams.add(channelId + "|" + streamUrl)) {
                continue;
            }

            List<TvStream> list = map.get(channelId);
            if (list == null) {
                list = new ArrayList<>();
                map.put(channelId, list);
            }
            list.add(new TvStream(
                    streamUrl,
                    cleanString(row.referrer),
                    cleanString(row.userAgent),
                    cleanString(row.quality),
                    cleanString(row.label)
            ));
        }

        for (List<TvStream> list : map.values()) {
            Collections.sort(list, new Comparator<TvStream>() {
                @Override
                public int compare(TvStream first, TvStream second) {
                    // Reversed operands give descending order; scores stay within a few hundred,
                    // so the subtraction cannot overflow.
                    return streamScore(second) - streamScore(first);
                }
            });
        }
        return map;
    }

    /**
     * Keeps one logo per channel id, replacing the current choice only on a strictly higher score,
     * so on a tie the earlier row stays.
     */
    private Map<String, String> mapLogos(List<IptvLogo> rows) {
        Map<String, LogoChoice> selected = new HashMap<>(capacityFor(rows == null ? 0 : rows.size()));
        if (rows == null) {
            return new HashMap<>();
        }

        for (IptvLogo row : rows) {
            if (row == null || isBlank(row.channel) || isBlank(row.url) || !isSupportedImageUrl(row.url)) {
                continue;
            }
            LogoChoice choice = new LogoChoice(
                    row.url.trim(),
                    row.inUse,
                    isRasterLogo(row.format, row.url),
                    row.width,
                    row.height
            );

            // The key is the raw channel string, not trimmed, and buildCatalog looks logos up with
            // the raw channel id as well.
            LogoChoice previous = selected.get(row.channel);
            if (previous == null || choice.score() > previous.score()) {
                selected.put(row.channel, choice);
            }
        }

        Map<String, String> mapped = new HashMap<>(capacityFor(selected.size()));
        for (Map.Entry<String, LogoChoice> entry : selected.entrySet()) {
            mapped.put(entry.getKey(), entry.getValue().url);
        }
        return mapped;
    }

    /**
     * Rejects null rows, rows missing an id, name or country, rows flagged NSFW, and any row whose
     * closed field holds text.
     */
    private boolean isUsableChannel(IptvChannel channel) {
        return channel != null
                && !isBlank(channel.id)
                && !isBlank(channel.name)
                && !isBlank(channel.country)
                && !channel.isNsfw
                && isBlank(channel.closed);
    }

    /**
     * Keeps first-seen order and drops repeated labels; an id with no name in the table is
     * humanized, for example "kids_music" becomes "Kids Music".
     */
    private List<String> formatCategories(List<String> rawCategories, Map<String, String> categoryNames) {
        LinkedHashSet<String> labels = new LinkedHashSet<>();
        if (rawCategories != null) {
            for (String raw : rawCategories) {
                if (isBlank(raw)) {
                    continue;
                }
                String key = raw.trim().toLowerCase(Locale.US);
                String label = categoryNames.get(key);
                if (label == null) {
                    label = humanizeCategory(key);
                }
                labels.add(label);
            }
        }
        return new ArrayList<>(labels);
    }

    private int countMappedStreams(Map<String, List<TvStream>> streamsByChannel) {
        int total = 0;
        for (List<TvStream> list : streamsByChannel.values()) {
            total += list.size();
        }
        return total;
    }

    /**
     * Sizes a hash table so expectedSize entries fit under the default 0.75 load factor, for
     * example 100 gives 100 / 0.75 = 133, plus 1 is 134; 0 or less, or small sizes, give the
     * default 16.
     */
    private static int capacityFor(int expectedSize) {
        if (expectedSize <= 0) {
            return 16;
        }
        return Math.max(16, (int) (expectedSize / 0.75f) + 1);
    }

    /**
     * Caller must hold catalogLock. Force or a null catalog always refreshes; otherwise, with the
     * last attempt 2 minutes ago the answer is false, and with the last attempt 10 minutes ago and
     * the catalog updated 40 minutes ago the answer is true.
     */
    private boolean shouldRefreshLocked(TvCatalog catalog, boolean force) {
        if (force) {
            return true;
        }
        if (catalog == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        if ((now - lastRefreshAttemptMillis) < REFRESH_THROTTLE_MS) {
            return false;
        }
        return (now - catalog.getUpdatedAtMillis()) > BACKGROUND_REFRESH_INTERVAL_MS;
    }

    /**
     * Marks and collects callbacks under the lock, then posts them outside it; with
     * firstDeliveryOnly, requests that already have data are skipped.
     */
    private void notifyCatalogData(@NonNull TvCatalog catalog, boolean fromCache, boolean firstDeliveryOnly) {
        List<DataCallback<TvCatalog>> callbacks = new ArrayList<>();
        synchronized (catalogLock) {
            for (CatalogRequest request : pendingCatalogRequests) {
                if (firstDeliveryOnly && request.hasEmittedData) {
                    continue;
                }
                request.hasEmittedData = true;
                callbacks.add(request.callback);
            }
        }
        for (DataCallback<TvCatalog> callback : callbacks) {
            postData(callback, catalog, fromCache);
        }
    }

    /**
     * Requests with no data get noCacheMessage; requests that already have data hear of the
     * failure only if they forced a refresh, while the rest just complete silently.
     */
    private void notifyCatalogError(@NonNull String noCacheMessage, @NonNull String cachedRefreshMessage) {
        List<CatalogError> errors = new ArrayList<>();
        synchronized (catalogLock) {
            for (CatalogRequest request : pendingCatalogRequests) {
                if (!request.hasEmittedData) {
                    errors.add(new CatalogError(request.callback, noCacheMessage));
                } else if (request.forceRefresh) {
                    errors.add(new CatalogError(request.callback, cachedRefreshMessage));
                }
            }
        }
        for (CatalogError error : errors) {
            postError(error.callback, error.message);
        }
    }

    /**
     * Takes the queued callbacks and resets all load state under the lock; onComplete is posted
     * after any data or error posts from the same load, so on the main queue it arrives last.
     */
    private void finishCatalogLoad() {
        List<DataCallback<TvCatalog>> callbacks = new ArrayList<>();
        synchronized (catalogLock) {
            for (CatalogRequest request : pendingCatalogRequests) {
                callbacks.add(request.callback);
            }
            pendingCatalogRequests.clear();
            catalogLoadInProgress = false;
            inFlightForceRefresh = false;
        }
        for (DataCallback<TvCatalog> callback : callbacks) {
            postComplete(callback);
        }
    }

    /**
     * Calls at once on the main thread and posts otherwise, so callbacks always run on the main
     * thread.
     */
    private void deliverData(@NonNull DataCallback<TvCatalog> callback, @NonNull TvCatalog catalog, boolean fromCache) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onData(catalog, fromCache);
        } else {
            postData(callback, catalog, fromCache);
        }
    }

    private void deliverComplete(@NonNull DataCallback<TvCatalog> callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onComplete();
        } else {
            postComplete(callback);
        }
    }

    /**
     * Posting to the main handler keeps order: callbacks posted earlier run first.
     */
    private void postData(@NonNull DataCallback<TvCatalog> callback, @NonNull TvCatalog catalog, boolean fromCache) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onData(catalog, fromCache);
            }
        });
    }

    private void postError(@NonNull DataCallback<TvCatalog> callback, @NonNull String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(message);
            }
        });
    }

    private void postComplete(@NonNull DataCallback<TvCatalog> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete();
            }
        });
    }

    @NonNull
    private static String normalizeCountryCode(String code) {
        return code == null ? "" : code.trim().toUpperCase(Locale.US);
    }

    @NonNull
    private static String cleanString(String value) {
        return isBlank(value) ? "" : value.trim();
    }

    /**
     * Accepts only http or https URLs with a host, and rejects URLs containing spaces or DASH and
     * Smooth Streaming manifest patterns; the check ignores case.
     */
    private static boolean isSupportedStreamUrl(String value) {
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (isBlank(scheme) || isBlank(host)) {
            return false;
        }
        String lowerScheme = scheme.toLowerCase(Locale.US);
        if (!"http".equals(lowerScheme) && !"https".equals(lowerScheme)) {
            return false;
        }

        String lowerUrl = value.toLowerCase(Locale.US);
        return !lowerUrl.contains(" ")
                && !lowerUrl.contains(".mpd")
                && !lowerUrl.contains(".ism/manifest")
                && !lowerUrl.contains("manifest(format=mpd");
    }

    private static boolean isSupportedImageUrl(String value) {
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (isBlank(scheme) || isBlank(host)) {
            return false;
        }
        String lowerScheme = scheme.toLowerCase(Locale.US);
        return "http".equals(lowerScheme) || "https".equals(lowerScheme);
    }

    private static int streamScore(TvStream stream) {
        String url = stream.getUrl().toLowerCase(Locale.US);
        String label = stream.getLabel().toLowerCase(Locale.US);
        int score = 0;

        if (url.startsWith("https://")) {
            score += 18;
        } else if (url.startsWith("http://")) {
            score += 8;
        }
        if (url.contains(".m3u8")) {
            score += 80;
        } else if (url.contains(".mp4") || url.contains(".m4v") || url.contains(".ts")) {
            score += 35;
        }

        // Height is capped at 2160, so quality adds at most 108 points.
        score += Math.min(parseQualityHeight(stream.getQuality()), 2160) / 20;
        if (label.isEmpty()) {
            score += 18;
        }
        if (label.contains("geo")) {
            score -= 80;
        }
        if (label.contains("not 24/7") || label.contains("offline")) {
            score -= 35;
        }
        if (label.contains("backup")) {
            score -= 12;
        }
        return score;
    }

    /**
     * Keeps every digit and concatenates them: "1080p" gives 1080, but "720p60" gives 72060, which
     * the 2160 cap then limits. A digit run too large for an int throws and gives 0.
     */
    private static int parseQualityHeight(String quality) {
        if (quality == null) {
            return 0;
        }
        String digits = quality.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Treats underscores, hyphens and whitespace as word breaks and title-cases each word, for
     * example "NEWS-local" becomes "News Local".
     */
    @NonNull
    private static String humanizeCategory(String raw) {
        if (isBlank(raw)) {
            return "";
        }
        String[] parts = raw.replace('_', ' ').replace('-', ' ').split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(part.substring(0, 1).toUpperCase(Locale.US));
            if (part.length() > 1) {
                builder.append(part.substring(1).toLowerCase(Locale.US));
            }
        }
        return builder.toString();
    }

    /**
     * Uses the US-English display name for the code, and falls back to the code itself if the
     * platform returns a blank name.
     */
    @NonNull
    private static String fallbackCountryName(String code) {
        if (isBlank(code)) {
            return "Unknown";
        }
        String displayName = new Locale("", code).getDisplayCountry(Locale.US);
        return isBlank(displayName) ? code : displayName;
    }

    @NonNull
    private static String flagFromCountryCode(String code) {
        String normalized = normalizeCountryCode(code);
        if (normalized.length() != 2) {
            return "";
        }
        // Map each letter to its regional indicator symbol.
        int first = Character.codePointAt(normalized, 0) - 'A' + 0x1F1E6;
        // For example, "US" gives 'U' - 'A' = 20 and 'S' - 'A' = 18, which are U+1F1FA and U+1F1F8
        // and render as a flag pair.
        int second = Character.codePointAt(normalized, 1) - 'A' + 0x1F1E6;
        return new String(Character.toChars(first)) + new String(Character.toChars(second));
    }

    /**
     * A URL containing ".svg" is never raster, whatever its format says; a null format is also
     * treated as not raster.
     */
    private static boolean isRasterLogo(String format, String url) {
        String lowerUrl = url == null ? "" : url.toLowerCase(Locale.US);
        if (lowerUrl.contains(".svg")) {
            return false;
        }
        if (format == null) {
            return false;
        }
        String normalized = format.trim().toUpperCase(Locale.US);
        return "PNG".equals(normalized)
                || "JPEG".equals(normalized)
                || "JPG".equals(normalized)
                || "WEBP".equals(normalized)
                || "AVIF".equals(normalized)
                || "GIF".equals(normalized);
    }

    /**
     * One logo row reduced to the fields that decide which logo a channel shows.
     */
    private static final class LogoChoice {
        private final String url;
        private final boolean inUse;
        private final boolean raster;
        private final int width;
        private final int height;

        private LogoChoice(String url, boolean inUse, boolean raster, int width, int height) {
            this.url = url;
            this.inUse = inUse;
            this.raster = raster;
            this.width = width;
            this.height = height;
        }

        /**
         * Raster adds 20, in use adds 10, at least 96 by 48 adds 4, and 256 or more on either side
         * adds 2. An in-use 512-pixel SVG scores 16 and so loses to an unused 64-pixel PNG, which
         * scores 20.
         */
        private int score() {
            int score = 0;
            if (raster) {
                score += 20;
            }
            if (inUse) {
                score += 10;
            }
            if (width >= 96 && height >= 48) {
                score += 4;
            }
            if (width >= 256 || height >= 256) {
                score += 2;
            }
            return score;
        }
    }

    /**
     * A caller's callback together with its force flag; hasEmittedData is read and written only
     * under catalogLock.
     */
    private static final class CatalogRequest {
        private final DataCallback<TvCatalog> callback;
        private final boolean forceRefresh;
        private boolean hasEmittedData;

        private CatalogRequest(DataCallback<TvCatalog> callback, boolean forceRefresh) {
            this.callback = callback;
            this.forceRefresh = forceRefresh;
        }
    }

    private static final class CatalogError {
        private final DataCallback<TvCatalog> callback;
        private final String message;

        private CatalogError(DataCallback<TvCatalog> callback, String message) {
            this.callback = callback;
            this.message = message;
        }
    }

    /**
     * Read-only snapshot of one catalog for callers that need countries, every channel and search
     * text together; a null catalog gives empty collections.
     */
    public static class CatalogData {
        private final List<TvCountry> countries;
        private final List<TvChannel> channels;
        private final Map<String, String> searchTextByChannelKey;

        private CatalogData(TvCatalog catalog) {
            this.countries = catalog == null ? Collections.emptyList() : catalog.getCountries();
            this.channels = catalog == null ? Collections.emptyList() : catalog.getAllChannels();
            this.searchTextByChannelKey = catalog == null ? Collections.emptyMap() : catalog.getSearchTextByChannelKey();
        }

        public List<TvCountry> getCountries() {
            return countries;
        }

        public List<TvChannel> getChannels() {
            return channels;
        }

        public Map<String, String> getSearchTextByChannelKey() {
            return searchTextByChannelKey;
        }
    }
}
