package com.velvevia.laguyelse.fulloffline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Loads one track's picture off the main thread: the picture embedded in the track's file or,
 * where there is none, a frame of it. Reports on the main thread: onImageLoaded, or onMessage with
 * -3 when the track has no picture and -1 when it can't be read.
 */
public class CompositeImageLoader extends AsyncTask<String, Void, CompositeImage> {

    public interface Listener {
        void onImageLoaded(CompositeImage image);

        void onMessage(String message, int code);
    }

    private final Context context;
    private final Listener listener;
    private volatile int code;

    public CompositeImageLoader(final Context context, final Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected CompositeImage doInBackground(final String... sources) {
        try {
            final MediaMetadataRetriever retriever = TrackInfo.open(sources[0]);
            try {
                final byte[] embedded = retriever.getEmbeddedPicture();
                final Bitmap bitmap = embedded != null
                        ? BitmapFactory.decodeByteArray(embedded, 0, embedded.length)
                        : retriever.getFrameAtTime();
                if (bitmap == null) {
                    code = -3;
                    return null;
                }
                return new CompositeImage(bitmap);
            } finally {
                TrackInfo.release(retriever);
            }
        } catch (RuntimeException e) {
            code = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final CompositeImage image) {
        if (image != null) {
            listener.onImageLoaded(image);
        } else {
            listener.onMessage(context.getString(code == -3 ? R.string.no_picture : R.string.unable_to_read_picture), code);
        }
    }
}
