package com.quaritec.djremixindia2020;

/**
 * Where a track's audio is read from, and its type ("file" or "stream").
 */
class AudioResult {
    final String source;
    final String type;

    AudioResult(String source, String type) {
        this.source = source;
        this.type = type;
    }

    /**
     * Any type other than exactly "stream", null included, is treated as a file.
     */
    boolean isStream() {
        return "stream".equals(type);
    }
}
