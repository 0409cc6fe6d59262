/*
 * Serializable record of one stream: its URL plus the referrer, user agent, quality and label, all
 * stored as given, nulls included. The URL is also the key under which TvStreamHealthStore tracks
 * whether the stream works.
 */
package com.gardalio.tvshowmovies1.livetv;

import java.io.Serializable;

public class TvStream implements Serializable {
    private final String url;
    private final String referrer;
    private final String userAgent;
    private final String quality;
    private final String label;

    public TvStream(String url, String referrer, String userAgent, String quality, String label) {
        this.url = url;
        this.referrer = referrer;
        this.userAgent = userAgent;
        this.quality = quality;
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public String getReferrer() {
        return referrer;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getQuality() {
        return quality;
    }

    public String getLabel() {
        return label;
    }
}
