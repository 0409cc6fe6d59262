/*
 * Serializable country record holding a code, display name, flag text and channel count exactly as
 * supplied; nothing is checked or derived here.
 */
package com.gardalio.tvshowmovies1.livetv;

import java.io.Serializable;

public class TvCountry implements Serializable {
    private final String code;
    private final String name;
    private final String flag;
    /**
     * The count is set by whoever builds the record and is not recomputed from any channel list.
     */
    private final int channelCount;

    public TvCountry(String code, String name, String flag, int channelCount) {
        this.code = code;
        this.name = name;
        this.flag = flag;
        this.channelCount = channelCount;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getFlag() {
        return flag;
    }

    public int getChannelCount() {
        return channelCount;
    }
}
