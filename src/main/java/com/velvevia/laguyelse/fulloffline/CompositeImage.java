/*
 * Holds the bitmap that the player puts on its track picture once loaded.
 */
package com.velvevia.laguyelse.fulloffline;

import android.graphics.Bitmap;

/**
 * A track's picture, decoded.
 */
public class CompositeImage {

    public final Bitmap bitmap;

    public CompositeImage(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
