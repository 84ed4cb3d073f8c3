/*
 * Exercises the FileDownloader service with intents against the loopback server and checks the
 * broadcast sequence and its extras, the written file, the error paths, the shortcut for an
 * existing file, and cancellation. Every broadcast must echo the caller's caller.TAG extra and the
 * source URI. The cancel test also checks that a cancel does not stop the service, so a download
 * queued after it still runs.
 */
package com.quaritec.djremixindia2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.quaritec.djremixindia2020.FileDownloader.broadcast.";
    private static final String EXTRA = "com.quaritec.djremixindia2020.extra.";
    /**
     * Records these five actions in the order they arrive; the first test compares that order
     * exactly.
     */
    private final ServiceDriver driver = new ServiceDriver(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS",
            PREFIX + "DOWNLOADED", PREFIX + "CANCELLED", PREFIX + "ERROR");
    private final LocalServer server = new LocalServer();
    private final File target = new File(driver.context.getFilesDir(), "track.mp3");
    private final byte[] audio = "ID3 some audio bytes".getBytes();

    public FileDownloaderTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    private Intent download(String uri, String toPath) {
        Intent intent = new Intent(driver.context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        // The first test requires this extra to come back unchanged on every broadcast.
        intent.putExtra("caller.TAG", "mine");
        return intent;
    }

    private boolean received(String action) {
        return driver.last(PREFIX + action) != null;
    }

    @Test
    public void downloadReportsProgressAndWritesTheFile() throws Exception {
        String uri = server.serve("/track.mp3", "audio/mpeg", audio, null);
        driver.start(download(uri, target.getPath()));
        driver.await(() -> received("DOWNLOADED"));

        // A 20-byte body gives exactly one PROGRESS between DOWNLOADING and DOWNLOADED.
        assertEquals(Arrays.asList(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED"),
                Arrays.asList(driver.broadcasts.stream().map(Intent::getAction).toArray()));
        for (Intent broadcast : driver.broadcasts) {
            assertEquals("mine", broadcast.getStringExtra("caller.TAG"));
            assertEquals(uri, broadcast.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The PROGRESS_BYTES of the last progress broadcast equals the whole body, 20 bytes here.
        assertEquals(audio.length, driver.last(PREFIX + "PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        // The reported path is the absolute form of the requested path.
        assertEquals(target.getAbsolutePath(), driver.last(PREFIX + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void unacceptableAnswersAndMissingParametersEndInError() throws Exception {
        // The answer's type carries a charset parameter while the unacceptable list holds only
        // text/html, and it must still end in ERROR.
        Intent intent = download(server.serve("/page", "text/html; charset=utf-8", "<html/>".getBytes(), null), target.getPath());
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        driver.start(intent);
        driver.await(() -> received("ERROR"));
        assertNull(driver.last(PREFIX + "DOWNLOADED"));

        // Cleared so that received sees only the broadcasts of the next intent.
        driver.broadcasts.clear();
        // A null TO_PATH must end in ERROR with the invalid-parameters message and no DOWNLOADED.
        driver.start(download(server.serve("/x", "audio/mpeg", audio, null), null));
        driver.await(() -> received("ERROR"));
        assertEquals(driver.context.getString(R.string.error_invalid_parameters),
                driver.last(PREFIX + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertNull(driver.last(PREFIX + "DOWNLOADED"));

        // An intent with no extras at all takes the same branch.
        driver.broadcasts.clear();
        driver.start(new Intent(driver.context, FileDownloader.class));
        driver.await(() -> received("ERROR"));
        assertEquals(driver.context.getString(R.string.error_invalid_parameters),
                driver.last(PREFIX + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void anExistingFileIsKeptWithoutARequestUnlessOverwriting() throws Exception {
        Files.write(target.toPath(), "old".getBytes());
        Intent intent = download(server.serve("/track.mp3", "audio/mpeg", audio, null), target.getPath());
        // With OVERWRITE false and the file present, DOWNLOADED comes with no request made, and
        // the old content stays.
        intent.putExtra(EXTRA + "OVERWRITE", false);
        driver.start(intent);
        driver.await(() -> received("DOWNLOADED"));
        assertEquals(0, server.requests.get());
        assertArrayEquals("old".getBytes(), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelForTheRunningUriEndsInCancelled() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        String uri = server.serve("/slow.mp3", "audio/mpeg", audio, gate);
        driver.start(download(uri, target.getPath()));
        // Waiting for DOWNLOADING, while the gate holds the response, ensures the cancel meets a
        // running transfer.
        driver.await(() -> received("DOWNLOADING"));

        Intent cancel = new Intent("com.quaritec.djremixindia2020.FileDownloader.action.CANCEL", null,
                driver.context, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", uri);
        driver.start(cancel);
        // The cancel does not make the service stop itself, so intents that follow are still
        // handled.
        assertFalse(shadowOf(driver.service(FileDownloader.class)).isStoppedBySelf());
        String next = server.serve("/next.mp3", "audio/mpeg", audio, null);
        driver.start(download(next, new File(driver.context.getFilesDir(), "next.mp3").getPath()));
        // The gate opens only after the next download is queued behind the cancelled one.
        gate.countDown();
        // One CANCELLED from the cancel itself, one when the running transfer ends; the queued
        // cancel sends nothing, and a download queued after it still runs.
        driver.await(() -> received("DOWNLOADED"));
        assertEquals(2, driver.broadcasts.stream().filter(b -> (PREFIX + "CANCELLED").equals(b.getAction())).count());
        assertEquals(next, driver.last(PREFIX + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(driver.last(PREFIX + "ERROR"));

        // A cancel with no extras at all cancels whatever is running.
        driver.stop(FileDownloader.class);
        driver.broadcasts.clear();
        CountDownLatch second = new CountDownLatch(1);
        driver.start(download(server.serve("/slow2.mp3", "audio/mpeg", audio, second), target.getPath()));
        driver.await(() -> received("DOWNLOADING"));
        driver.start(new Intent("com.quaritec.djremixindia2020.FileDownloader.action.CANCEL", null,
                driver.context, FileDownloader.class));
        second.countDown();
        // A cancel without a URI must also give two CANCELLED broadcasts and no DOWNLOADED.
        driver.await(() -> driver.broadcasts.stream().filter(b -> (PREFIX + "CANCELLED").equals(b.getAction())).count() == 2);
        assertNull(driver.last(PREFIX + "DOWNLOADED"));
    }
}
