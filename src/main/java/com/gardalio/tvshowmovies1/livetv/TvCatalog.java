/*
 * Holds an immutable snapshot of countries and their channels, built entirely in the constructor.
 * Country keys are trimmed and upper-cased both when stored and when looked up, so "us" and " US "
 * find the same list. The constructor also flattens every country's channels into one list and
 * precomputes lowercase search text for each channel, keyed by country code and id.
 */
package com.gardalio.tvshowmovies1.livetv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class TvCatalog {

    private final List<TvCountry> countries;
    private final Map<String, List<TvChannel>> channelsByCountry;
    private final List<TvChannel> allChannels;
    private final Map<String, String> searchTextByChannelKey;
    private final long updatedAtMillis;

    TvCatalog(List<TvCountry> countries, Map<String, List<TvChannel>> channelsByCountry, long updatedAtMillis) {
        this.countries = countries == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<TvCountry>(countries));
        this.channelsByCountry = new HashMap<>();
        List<TvChannel> everyChannel = new ArrayList<>();
        if (channelsByCountry != null) {
            for (Map.Entry<String, List<TvChannel>> entry : channelsByCountry.entrySet()) {
                List<TvChannel> countryChannels = entry.getValue() == null
                        ? Collections.emptyList()
                        : new ArrayList<>(entry.getValue());
                // If two input keys normalize to the same code, the later entry replaces the
                // earlier one here, while both lists' channels stay in the flattened list.
                this.channelsByCountry.put(normalizeCountryCode(entry.getKey()), Collections.unmodifiableList(countryChannels));
                everyChannel.addAll(countryChannels);
            }
        }
        this.allChannels = Collections.unmodifiableList(everyChannel);
        this.searchTextByChannelKey = Collections.unmodifiableMap(buildSearchIndex(everyChannel));
        this.updatedAtMillis = updatedAtMillis;
    }

    List<TvCountry> getCountries() {
        return countries;
    }

    List<TvChannel> getChannels(String countryCode) {
        List<TvChannel> channels = channelsByCountry.get(normalizeCountryCode(countryCode));
        // Unknown or null codes yield an empty list rather than null.
        return channels == null ? Collections.emptyList() : channels;
    }

    List<TvChannel> getAllChannels() {
        return allChannels;
    }

    Map<String, String> getSearchTextByChannelKey() {
        return searchTextByChannelKey;
    }

    long getUpdatedAtMillis() {
        return updatedAtMillis;
    }

    private static String normalizeCountryCode(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    private static Map<String, String> buildSearchIndex(List<TvChannel> channels) {
        Map<String, String> index = new HashMap<>();
        for (TvChannel channel : channels) {
            StringBuilder searchable = new StringBuilder();
            // Example: name "News 24", categories ["News"], country "France", code "FR" gives
            // "news 24 news france fr news ", with the first category appearing twice.
            searchable.append(channel.getName()).append(' ');
            searchable.append(channel.getPrimaryCategory()).append(' ');
            searchable.append(channel.getCountryName()).append(' ');
            searchable.append(channel.getCountryCode()).append(' ');
            for (String category : channel.getCategories()) {
                searchable.append(category).append(' ');
            }
            index.put(channelSearchKey(channel), searchable.toString().toLowerCase(Locale.US));
        }
        return index;
    }

    private static String channelSearchKey(TvChannel channel) {
        // Uses the channel's own country code, not the map key it was filed under. The same id in
        // two countries gets two entries, while repeats of one code and id overwrite each other.
        return normalizeCountryCode(channel.getCountryCode()) + "|" + channel.getId();
    }
}
