/*
 * Gson model for one stream row, tied to its channel by id. user_agent is read into userAgent, and
 * absent fields stay null.
 */
package com.gardalio.tvshowmovies1.livetv.raw;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the API's streams.json. channel is the id of the channel the stream belongs to.
 */
public class IptvStream {
    public String channel;
    public String url;
    public String referrer;
    @SerializedName("user_agent")
    public String userAgent;
    public String quality;
    public String label;
}
