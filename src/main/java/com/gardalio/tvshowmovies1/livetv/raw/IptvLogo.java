/*
 * Gson model for one logo row, tied to its channel by id. in_use is read into inUse, which stays
 * false when absent.
 */
package com.gardalio.tvshowmovies1.livetv.raw;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the API's logos.json. channel is the id of the channel the logo belongs to, and
 * width and height are in pixels (0 when not given).
 */
public class IptvLogo {
    public String channel;
    public String url;
    public String format;
    public int width;
    public int height;
    @SerializedName("in_use")
    public boolean inUse;
}
