package com.quaritec.djremixindia2020;

import android.content.Context;

/**
 * Finds where a track's audio is read from, off the main thread.
 */
final class AudioResolver {
    interface ResultListener {
        /**
         * @param result the track's audio, or null when it can't be resolved
         */
        void onResult(AudioResult result);

        void onError(String message, int code);
    }

    private AudioResolver() {
    }

    /**
     * Returns at once and calls the listener on a new thread. A track with no file gets onError
     * with code -1 first, then onResult(null).
     */
    static void resolve(Context context, final AudioItem item, final ResultListener listener) {
        final String noFile = context.getString(R.string.no_audio_file, item.title);
        new Thread(() -> {
            if (item.file == null || item.file.length() == 0) {
                listener.onError(noFile, -1);
                listener.onResult(null);
            } else {
                listener.onResult(new AudioResult(item.file, item.trackType));
            }
        }, "AudioResolver").start();
    }
}
