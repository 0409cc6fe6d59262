/*
 * Gson model for one country row; fields absent from the JSON stay null.
 */
package com.gardalio.tvshowmovies1.livetv.raw;

/**
 * One row of the API's countries.json. Only the fields the catalog mapping reads.
 */
public class IptvCountry {
    public String name;
    public String code;
    public String flag;
}
