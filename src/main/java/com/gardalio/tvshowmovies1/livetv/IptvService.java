/*
 * Downloads five JSON lists (countries, channels, streams, logos and categories) over HTTP and
 * bundles them into one IptvCatalogCache. fetchCatalog submits all five to a five-thread pool
 * before waiting on any of them, so the requests overlap, then collects the results in a fixed
 * order. Each worker runs fetchList, a blocking OkHttp call whose body Gson parses into the
 * requested list type. awaitList rethrows the worker's own exception, so the first failing list in
 * that order aborts the whole catalog.
 */
package com.gardalio.tvshowmovies1.livetv;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardalio.tvshowmovies1.livetv.raw.IptvCatalogCache;
import com.gardalio.tvshowmovies1.livetv.raw.IptvCategory;
import com.gardalio.tvshowmovies1.livetv.raw.IptvChannel;
import com.gardalio.tvshowmovies1.livetv.raw.IptvCountry;
import com.gardalio.tvshowmovies1.livetv.raw.IptvLogo;
import com.gardalio.tvshowmovies1.livetv.raw.IptvStream;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

class IptvService {

    /**
     * Paths are appended by plain concatenation, so a value set through the iptv.base.url system
     * property must end with a slash.
     */
    private static final String BASE_URL =
            System.getProperty("iptv.base.url", "https://iptv-org.github.io/api/");
    private static final String USER_AGENT = "NovaFrame/1.0 LiveTV Android";
    /**
     * The anonymous TypeToken subclass keeps the generic element type, so Gson builds IptvCountry
     * objects instead of plain maps.
     */
    private static final java.lang.reflect.Type COUNTRIES_TYPE =
            new TypeToken<List<IptvCountry>>() {}.getType();
    private static final java.lang.reflect.Type CHANNELS_TYPE =
            new TypeToken<List<IptvChannel>>() {}.getType();
    private static final java.lang.reflect.Type STREAMS_TYPE =
            new TypeToken<List<IptvStream>>() {}.getType();
    private static final java.lang.reflect.Type LOGOS_TYPE =
            new TypeToken<List<IptvLogo>>() {}.getType();
    private static final java.lang.reflect.Type CATEGORIES_TYPE =
            new TypeToken<List<IptvCategory>>() {}.getType();

    private final OkHttpClient client;
    private final Gson gson;
    private final ExecutorService fetchExecutor = Executors.newFixedThreadPool(5);

    IptvService(Gson gson) {
        this.gson = gson;
        // A request may wait up to 15 s to connect or write and up to 35 s between reads before it
        // fails with an IOException.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(35, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    IptvCatalogCache fetchCatalog() throws IOException {
        Future<List<IptvCountry>> countriesFuture = fetchListAsync("countries.json", COUNTRIES_TYPE);
        Future<List<IptvChannel>> channelsFuture = fetchListAsync("channels.json", CHANNELS_TYPE);
        Future<List<IptvStream>> streamsFuture = fetchListAsync("streams.json", STREAMS_TYPE);
        Future<List<IptvLogo>> logosFuture = fetchListAsync("logos.json", LOGOS_TYPE);
        Future<List<IptvCategory>> categoriesFuture = fetchListAsync("categories.json", CATEGORIES_TYPE);

        IptvCatalogCache catalog = new IptvCatalogCache();
        // The time is stamped before the waits below, so it marks when fetching started, not when
        // the last list arrived.
        catalog.savedAtMillis = System.currentTimeMillis();
        // If a list fails, the method throws here and the futures after it are never awaited.
        catalog.countries = awaitList(countriesFuture, "countries.json");
        catalog.channels = awaitList(channelsFuture, "channels.json");
        catalog.streams = awaitList(streamsFuture, "streams.json");
        catalog.logos = awaitList(logosFuture, "logos.json");
        catalog.categories = awaitList(categoriesFuture, "categories.json");
        return catalog;
    }

    private <T> Future<T> fetchListAsync(String path, java.lang.reflect.Type typeOfT) {
        return fetchExecutor.submit(new Callable<T>() {
            @Override
            public T call() throws IOException {
                return fetchList(path, typeOfT);
            }
        });
    }

    private <T> T awaitList(Future<T> future, String path) throws IOException {
        try {
            return future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, so callers further up this thread can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("IPTV API request interrupted: " + path, e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            // Causes that are neither, such as an Error, are wrapped in an IOException that names
            // the path.
            throw new IOException("IPTV API request failed: " + path, cause);
        }
    }

    private <T> T fetchList(String path, java.lang.reflect.Type typeOfT) throws IOException {
        Request request = new Request.Builder()
                .url(BASE_URL + path)
                .header("Accept", "application/json")
                .header("User-Agent", USER_AGENT)
                .build();
        // Closing the response releases its connection whether parsing succeeds or the check below
        // throws.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("IPTV API request failed: " + path);
            }
            // Malformed JSON raises a Gson runtime exception, which awaitList rethrows unchanged.
            return gson.fromJson(body.charStream(), typeOfT);
        }
    }
}
