/*
 * An immutable record of one track's URL, title, description and type, which the player's grid and
 * its cache lookups use.
 */
package com.velvevia.laguyelse.fulloffline;

/**
 * One track of a playlist: one entry of each of the four track arrays.
 */
public class AudioItem {

    public final String url;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(final String url, final String title, final String description, final String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
