package com.torbevan.pashaei.habibullahapp;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Resolves the MediaSource of a track: its cached file where the AudioCache has one, else its URL.
 */
public final class MediaSourceLoader {

    /**
     * Told of the source to play, or of why there is none: -1, nothing playable at the track's
     * location; -3, its cached file is gone.
     */
    public interface PlayerCallback {
        void onMediaSourceLoaded(MediaSource mediaSource);

        void onError(String message, int code);
    }

    private MediaSourceLoader() {
    }

    static void load(Context context, AudioItem item, AudioCache cache, PlayerCallback callback) {
        final String location = item.location;
        if ((cache != null) && cache.isFileCached(location)) {
            final String path = cache.getFilePath(location);
            if (new File(path).exists())
                callback.onMediaSourceLoaded(new MediaSource(location, path));
            else
                callback.onError(context.getString(R.string.cached_file_missing, path), -3);
            return;
        }
        final Uri uri = Uri.parse(location == null ? "" : location);
        final String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)
                || ("file".equals(scheme) && new File(uri.getPath()).exists()))
            callback.onMediaSourceLoaded(new MediaSource(location, location));
        else
            callback.onError(context.getString(R.string.nothing_to_play, location), -1);
    }
}
