/*
 * Serializable channel record that holds its own copies of the category and stream lists. Getters
 * hand out read-only views of those lists, and the other fields are stored as given.
 */
package com.gardalio.tvshowmovies1.livetv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TvChannel implements Serializable {
    private final String id;
    private final String name;
    private final String countryCode;
    private final String countryName;
    private final String logoUrl;
    private final List<String> categories;
    private final List<TvStream> streams;

    public TvChannel(String id, String name, String countryCode, String countryName,
                     String logoUrl, List<String> categories, List<TvStream> streams) {
        this.id = id;
        this.name = name;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.logoUrl = logoUrl;
        // Null lists become empty ArrayLists, so getPrimaryCategory and hasCategory need no null
        // checks and the fields stay serializable.
        this.categories = categories == null ? new ArrayList<String>() : new ArrayList<>(categories);
        this.streams = streams == null ? new ArrayList<TvStream>() : new ArrayList<>(streams);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public List<String> getCategories() {
        return Collections.unmodifiableList(categories);
    }

    public String getPrimaryCategory() {
        // The first listed category counts as primary; a channel with no categories gives an empty
        // string.
        return categories.isEmpty() ? "" : categories.get(0);
    }

    public List<TvStream> getStreams() {
        return Collections.unmodifiableList(streams);
    }

    public boolean hasCategory(String category) {
        // Null, empty or "All" in any case acts as no filter and matches every channel. Otherwise
        // matching ignores case, so "news" matches "News".
        if (category == null || category.isEmpty() || "All".equalsIgnoreCase(category)) {
            return true;
        }
        for (String channelCategory : categories) {
            if (category.equalsIgnoreCase(channelCategory)) {
                return true;
            }
        }
        return false;
    }
}
