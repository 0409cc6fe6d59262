/*
 * A plain data row that pairs a category's id with its name.
 */
package com.gardalio.tvshowmovies1.livetv.raw;

/**
 * One row of the API's categories.json.
 */
public class IptvCategory {
    public String id;
    public String name;
}
