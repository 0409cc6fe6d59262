/*
 * One snapshot of the raw catalog: the timestamp and all five lists are written and read back
 * together as a single cache document.
 */
package com.gardalio.tvshowmovies1.livetv.raw;

import java.util.List;

/**
 * The five raw API lists fetched together, with the time the fetch started. Gson writes this
 * object to the disk cache and reads it back, so the field names are also the cache file's keys.
 * Any list may be null.
 */
public class IptvCatalogCache {
    public long savedAtMillis;
    public List<IptvCountry> countries;
    public List<IptvChannel> channels;
    public List<IptvStream> streams;
    public List<IptvLogo> logos;
    public List<IptvCategory> categories;
}
