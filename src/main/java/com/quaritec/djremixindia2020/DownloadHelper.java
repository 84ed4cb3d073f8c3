/*
 * Downloads a URL into a file in one blocking call. It sets an optional Accept header and rejects
 * non-2xx HTTP answers and listed MIME types before reading, then copies the body in chunks sized
 * by the listener. The listener is told the declared length first and then the running byte count
 * after each chunk, and it can stop the copy by returning true. The connection is disconnected on
 * every exit, including exceptions.
 */
package com.quaritec.djremixindia2020;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies a URL into a file, telling a listener how far it has got.
 */
final class DownloadHelper {
    interface ProgressListener {
        int getBufferSize();

        /**
         * @return true to stop the transfer
         */
        boolean broadcastProgress(long downloadedBytes);

        void setTotalBytes(long size);
    }

    private DownloadHelper() {
    }

    /**
     * Throws IOException on an answer other than 2xx or on a MIME type in unacceptableMimeTypes.
     */
    static void download(String fromUri, File toFile, String accept, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        try {
            // Must come before getResponseCode, which opens the connection; a header can't be set
            // after connecting.
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Example: 304 and 404 both throw, while 200 and 206 pass.
                if (code < 200 || code >= 300)
                    throw new IOException(fromUri + ": HTTP " + code);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: "Text/HTML; charset=utf-8" becomes "text/html" before the lookup.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException(fromUri + ": unacceptable content type " + mimeType);
            }
            // getContentLength gives -1 when the length is unknown, and that value is passed on as
            // is.
            listener.setTotalBytes(connection.getContentLength());

            byte[] buffer = new byte[listener.getBufferSize()];
            long downloadedBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloadedBytes += count;
                    // Stopping early leaves the bytes copied so far in toFile; nothing here
                    // removes them.
                    if (listener.broadcastProgress(downloadedBytes))
                        break;
                }
            }
        } finally {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }
}
