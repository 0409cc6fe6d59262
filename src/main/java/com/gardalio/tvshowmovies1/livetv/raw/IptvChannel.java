/*
 * Gson model for one channel row. is_nsfw is read into isNsfw, which stays false when the key is
 * absent.
 */
package com.gardalio.tvshowmovies1.livetv.raw;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One row of the API's channels.json. Only the fields the catalog mapping reads. closed is a date
 * string, absent or null while the channel is still on air.
 */
public class IptvChannel {
    public String id;
    public String name;
    public String country;
    public List<String> categories;
    @SerializedName("is_nsfw")
    public boolean isNsfw;
    public String closed;
}
