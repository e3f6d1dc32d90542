/*
 * Drives AudioCacheService only through onStartCommand intents and reads its answers from the
 * broadcasts Robolectric records, while a local HttpServer on a free port serves the remote files.
 * Services that the cache starts are popped from the started-service queue and run by hand:
 * synchronously through onHandleIntent, or, in the cancel case, on the downloader's worker through
 * onStartCommand. Work that finishes on other threads is polled for with await, which idles the
 * main looper so queued broadcasts reach their receivers.
 */
package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev245803.app667242.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Downloads, deletes and the saved cache through AudioCacheService's intents, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The shared prefix of every action and extra key; broadcasts() strips it, so lists compare
     * against short names such as "AudioCache.broadcast.SAVED".
     */
    private static final String P = "com.mivorio.dev245803.app667242.";

    /**
     * 100000 zero bytes served as the episode, so file lengths and progress figures can be checked
     * against audio.length.
     */
    private final byte[] audio = new byte[100000];
    /**
     * slowSent opens once /slow.mp3 has sent its first part; slowRelease holds back the rest until
     * the test or tearDown opens it.
     */
    private final CountDownLatch slowSent = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Holds the Accept header of the latest /media/ request. A server thread writes it and the
     * test reads it, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Sets Robolectric's storage state to the one StorageUtils.isExternalStorageAvailable
        // accepts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Enclosure urls redirect, as podcast hosts do.
        server.createContext("/episode.mp3", ex -> {
            ex.getResponseHeaders().set("Location", "/media/episode.mp3");
            // A length of -1 sends no body, so the downloader only gets audio by following
            // Location to /media/episode.mp3.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/media/", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, "audio/mpeg", audio);
        });
        server.createContext("/page.html", ex -> reply(ex, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced up front but only 70000 bytes follow at first, so the
            // client sees a download still in progress.
            ex.sendResponseHeaders(200, audio.length);
            OutputStream body = ex.getResponseBody();
            body.write(audio, 0, 70000);
            body.flush();
            slowSent.countDown();
            try {
                // The wait is capped at 60 s, so a test that never releases cannot block the
                // handler thread indefinitely.
                slowRelease.await(60, TimeUnit.SECONDS);
                body.write(audio, 70000, audio.length - 70000);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            ex.close();
        });
        // A cached pool keeps the blocked /slow.mp3 handler from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The service is built and bound with START, and the binder's serviceRef gives the service
        // object itself, so tests can call its methods directly.
        Intent start = new Intent(P + "AudioCache.action.START");
        ServiceBinder binder = (ServiceBinder) Robolectric.buildService(AudioCacheService.class, start)
                .create().get().onBind(start);
        cache = (AudioCacheService) binder.serviceRef.get();
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a /slow.mp3 handler that is still waiting finish before
        // stop(0) closes the server without delay.
        slowRelease.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private void command(String action, String extra, String value) {
        // Calls onStartCommand directly on the test thread with startId 1, so the command's
        // synchronous part is done when this returns.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    private Intent next(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void runDownloader(Intent intent) {
        // onHandleIntent runs the whole download on the test thread, so the download is over by
        // the time this returns.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
    }

    /** Delivers what is queued, then lists the actions broadcast so far without the package prefix. */
    private List<String> broadcasts() {
        // Idling the main looper delivers queued broadcasts to the service's receivers, which may
        // send more. The copy avoids iterating a list that worker threads may still add to.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            actions.add(intent.getAction().substring(P.length()));
        }
        return actions;
    }

    private Intent last(String action) {
        // Searches newest first, so the latest of several matching broadcasts is returned.
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        Collections.reverse(sent);
        for (Intent intent : sent) {
            if (intent.getAction().equals(P + action)) {
                return intent;
            }
        }
        throw new AssertionError("no " + action);
    }

    /** Waits for work on other threads (FileDeleter, the downloader's worker) to broadcast. */
    private void await(String action, int times) throws InterruptedException {
        // Polls at most 500 times 10 ms, about 5 s. The final check demands exactly times, so an
        // extra broadcast fails the test as surely as a missing one.
        for (int i = 0; i < 500 && Collections.frequency(broadcasts(), action) < times; i++) {
            Thread.sleep(10);
        }
        assertEquals(action, times, Collections.frequency(broadcasts(), action));
    }

    private String downloadEpisode() {
        String url = base + "/episode.mp3";
        command("DOWNLOAD", "FROM_URI", url);
        // The DOWNLOAD command only starts FileDownloader; the download itself, redirect included,
        // happens here.
        runDownloader(next(FileDownloader.class));
        return url;
    }

    @Test
    public void downloadStoresTheEpisodeAndMarksItDownloaded() {
        String url = downloadEpisode();

        // FileDownloader's own broadcasts are left out so the cache's sequence can be compared
        // exactly.
        List<String> cacheBroadcasts = new ArrayList<>();
        for (String action : broadcasts()) {
            if (action.startsWith("AudioCache.")) {
                cacheBroadcasts.add(action);
            }
        }
        assertEquals(Arrays.asList("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.STATUS_CHANGE",
                "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.STATUS_CHANGE",
                "AudioCache.broadcast.DOWNLOADED"), cacheBroadcasts);
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        // The last progress report counts every byte: 100000 of 100000.
        assertEquals(audio.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(audio.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // Only the /media/ handler sets this, so it also proves the redirect was followed.
        assertEquals("audio/*", accept);
        assertEquals(audio.length, new File(cache.getFilePath(url)).length());
        assertEquals(CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(cache.getItem(url).downloaded);
    }

    @Test
    public void cacheAnswersRepeatsDeletesAndSurvivesSaveAndLoad() throws InterruptedException {
        String url = downloadEpisode();
        File file = new File(cache.getFilePath(url));
        // Delivering DOWNLOADED here is what lets the repeated request below be answered from the
        // cache.
        broadcasts(); // delivers DOWNLOADED to the service

        command("DOWNLOAD", "FROM_URI", url);
        assertEquals(file.getPath(), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());

        command("SAVE_CACHE", "FILENAME", "Test_cache.dat");
        Intent save = next(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        assertTrue(broadcasts().contains("AudioCache.broadcast.SAVED"));

        command("DELETE", "FROM_URI", url);
        // Deletion finishes on another thread, so the test polls for DELETED.
        await("AudioCache.broadcast.DELETED", 1);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));

        // The saved map still has the file as downloaded; a file never saved loads as an empty map.
        command("LOAD_CACHE", "FILENAME", "Test_cache.dat");
        Intent load = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        assertEquals(1, Collections.frequency(broadcasts(), "AudioCache.broadcast.LOADED"));
        // The load takes the saved entry as it stands, without checking the disk: the file is
        // gone, yet isDownloaded is true and the path matches.
        assertTrue(cache.isDownloaded(url));
        assertEquals(file.getPath(), cache.getFilePath(url));

        command("LOAD_CACHE", "FILENAME", "Missing_cache.dat");
        load = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        // LOADED is counted over the whole test, so 2 means this second load also reported
        // success.
        assertEquals(2, Collections.frequency(broadcasts(), "AudioCache.broadcast.LOADED"));
        // The empty load replaces the map in memory, so even the url loaded a moment ago is gone.
        assertFalse(cache.contains(url));
    }

    @Test
    public void downloaderRefusesHtmlAndBadRequestsAndStopsOnCancel() throws InterruptedException {
        String page = base + "/page.html";
        command("DOWNLOAD", "FROM_URI", page);
        Intent request = next(FileDownloader.class);
        runDownloader(request);
        broadcasts();
        // The cache passes the downloader's rejection text on in the FILE extra of its own ERROR
        // broadcast.
        assertEquals("Unacceptable content-type.", last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
        assertEquals(CacheState.ERROR, cache.getStatus(page));
        assertFalse(new File(cache.getFilePath(page)).exists());

        // Without its url, the same intent makes FileDownloader report invalid parameters through
        // its own ERROR broadcast.
        request.removeExtra(P + "extra.FROM_URI");
        runDownloader(request);
        assertEquals(app.getString(R.string.error_invalid_parameters),
                last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // A running download: the service's worker thread fetches while the cancel comes in.
        String slow = base + "/slow.mp3";
        // Cleared so the counts awaited below include only this download's broadcasts.
        shadowOf(app).clearBroadcastIntents();
        command("DOWNLOAD", "FROM_URI", slow);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // Unlike onHandleIntent, this leaves the transfer to the worker thread, so the test can
        // cancel it mid-transfer.
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 1);
        // At least 70000 bytes have been sent and the handler is now blocked, so the download
        // cannot finish on its own.
        assertTrue(slowSent.await(10, TimeUnit.SECONDS));
        await("AudioCache.broadcast.DOWNLOADING", 1);
        // cancelDownload starts FileDownloader again with a cancel intent, which is delivered here
        // by hand as startId 2.
        cache.cancelDownload(slow);
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
        // It stopped itself, not queuing the CANCEL intent; the system then destroys it.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        slowRelease.countDown();
        // One CANCELLED at once, one when the worker has stopped and removed the partial file.
        await("FileDownloader.broadcast.CANCELLED", 2);
        assertEquals(slow, last("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        // Any downloader error text becomes the assertion message, to show why the status is not
        // CANCELLED.
        String error = broadcasts().contains("FileDownloader.broadcast.ERROR")
                ? last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE") : "";
        assertEquals(error,
                CacheState.CANCELLED, cache.getStatus(slow));
        assertFalse(new File(cache.getFilePath(slow)).exists());
        assertFalse(broadcasts().contains("FileDownloader.broadcast.DOWNLOADED"));
    }
}
