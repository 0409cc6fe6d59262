/*
 * Keeps a process-wide, in-memory record of which stream URLs recently played or failed, and each
 * mark lasts 30 minutes. State is keyed by URL, so separate TvStream objects with the same URL
 * share it, and marking one way removes the opposite mark. Expired marks are dropped lazily when
 * they are queried. Every public method is synchronized on the class, so nested calls re-enter the
 * same lock, and nothing persists past the process.
 */
package com.gardalio.tvshowmovies1.livetv;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TvStreamHealthStore {

    /**
     * 30 × 60 × 1000 = 1,800,000 ms; the long suffix keeps the product in long arithmetic.
     */
    private static final long AVAILABLE_TTL_MS = 30L * 60L * 1000L;
    private static final long UNAVAILABLE_TTL_MS = 30L * 60L * 1000L;
    /**
     * Plain HashMaps guarded only by the class lock; the values are absolute expiry times in epoch
     * milliseconds.
     */
    private static final Map<String, Long> availableUntilByUrl = new HashMap<>();
    private static final Map<String, Long> unavailableUntilByUrl = new HashMap<>();

    public enum ChannelState {
        AVAILABLE,
        UNKNOWN,
        FAILED_WITH_FALLBACK,
        UNUSABLE
    }

    private TvStreamHealthStore() {
    }

    public static synchronized void markAvailable(TvStream stream) {
        if (stream == null || isBlank(stream.getUrl())) {
            return;
        }
        unavailableUntilByUrl.remove(stream.getUrl());
        availableUntilByUrl.put(stream.getUrl(), System.currentTimeMillis() + AVAILABLE_TTL_MS);
    }

    public static synchronized void markUnavailable(TvStream stream) {
        if (stream == null || isBlank(stream.getUrl())) {
            return;
        }
        availableUntilByUrl.remove(stream.getUrl());
        unavailableUntilByUrl.put(stream.getUrl(), System.currentTimeMillis() + UNAVAILABLE_TTL_MS);
    }

    public static synchronized boolean isRecentlyAvailable(TvStream stream) {
        if (stream == null || isBlank(stream.getUrl())) {
            return false;
        }
        Long expiresAt = availableUntilByUrl.get(stream.getUrl());
        if (expiresAt == null) {
            return false;
        }
        if (System.currentTimeMillis() >= expiresAt) {
            availableUntilByUrl.remove(stream.getUrl());
            return false;
        }
        return true;
    }

    public static synchronized boolean isUnavailable(TvStream stream) {
        // A null stream or blank URL counts as unavailable, so it is never chosen or counted as
        // usable; isRecentlyAvailable likewise reports false for it.
        if (stream == null || isBlank(stream.getUrl())) {
            return true;
        }
        Long expiresAt = unavailableUntilByUrl.get(stream.getUrl());
        if (expiresAt == null) {
            return false;
        }
        if (System.currentTimeMillis() >= expiresAt) {
            unavailableUntilByUrl.remove(stream.getUrl());
            return false;
        }
        return true;
    }

    /**
     * Searches in up to three passes. When starting from index 0, a stream still marked working
     * wins first; then comes the first stream from startIndex onward without a failure mark; then
     * the search wraps round to the streams before startIndex. Example: streams A, B, C with C
     * failed and startIndex 2 give 0 if A is unmarked. A negative start is treated as 0, and -1
     * means every stream is failed or blank.
     */
    public static synchronized int findNextAvailableIndex(List<TvStream> streams, int startIndex) {
        if (streams == null || streams.isEmpty()) {
            return -1;
        }
        int safeStart = Math.max(0, startIndex);
        if (safeStart == 0) {
            for (int i = 0; i < streams.size(); i++) {
                TvStream stream = streams.get(i);
                if (isRecentlyAvailable(stream) && !isUnavailable(stream)) {
                    return i;
                }
            }
        }
        for (int i = safeStart; i < streams.size(); i++) {
            if (!isUnavailable(streams.get(i))) {
                return i;
            }
        }
        for (int i = 0; i < safeStart && i < streams.size(); i++) {
            if (!isUnavailable(streams.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public static synchronized int countUsableStreams(List<TvStream> streams) {
        if (streams == null || streams.isEmpty()) {
            return 0;
        }
        int usable = 0;
        for (TvStream stream : streams) {
            if (!isUnavailable(stream)) {
                usable++;
            }
        }
        return usable;
    }

    public static synchronized boolean hasUsableStreamCandidate(List<TvStream> streams) {
        return countUsableStreams(streams) > 0;
    }

    public static synchronized boolean hasRecentlyFailedStream(List<TvStream> streams) {
        if (streams == null || streams.isEmpty()) {
            return false;
        }
        for (TvStream stream : streams) {
            if (isUnavailable(stream)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order of precedence: with no stream free of a failure mark the result is UNUSABLE; if any
     * such stream is marked working it is AVAILABLE; otherwise any failure mark gives
     * FAILED_WITH_FALLBACK, else UNKNOWN. Example: [failed, unmarked] gives FAILED_WITH_FALLBACK.
     */
    public static synchronized ChannelState getChannelState(List<TvStream> streams) {
        if (streams == null || streams.isEmpty()) {
            return ChannelState.UNUSABLE;
        }
        int usable = 0;
        boolean hasRecentlyAvailable = false;
        boolean hasRecentlyFailed = false;
        for (TvStream stream : streams) {
            if (isUnavailable(stream)) {
                hasRecentlyFailed = true;
                continue;
            }
            usable++;
            if (isRecentlyAvailable(stream)) {
                hasRecentlyAvailable = true;
            }
        }
        if (usable == 0) {
            return ChannelState.UNUSABLE;
        }
        if (hasRecentlyAvailable) {
            return ChannelState.AVAILABLE;
        }
        return hasRecentlyFailed ? ChannelState.FAILED_WITH_FALLBACK : ChannelState.UNKNOWN;
    }

    /**
     * Removes only failure marks and leaves working marks in place, so the cleared streams become
     * candidates again at once.
     */
    public static synchronized void clearUnavailable(List<TvStream> streams) {
        if (streams == null) {
            return;
        }
        for (TvStream stream : streams) {
            if (stream != null && !isBlank(stream.getUrl())) {
                unavailableUntilByUrl.remove(stream.getUrl());
            }
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
