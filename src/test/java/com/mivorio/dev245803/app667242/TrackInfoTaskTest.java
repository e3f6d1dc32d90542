/*
 * Tests RemoteTrackInfoTask and FileInfoLoadTask through the listener, which records the last info
 * it was given and how many times it was called. A local HttpServer answers with status and page
 * only for a request to /7.html whose User-Agent starts with Mozilla, and with 404 otherwise. The
 * remote tests therefore pass only if the task asks for that path with such a header. finish must
 * follow execute: it waits for the background work, then runs the UI-thread delivery and checks
 * for exactly one call.
 */
package com.mivorio.dev245803.app667242;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The lookups behind the track-info dialog: a stream's status page and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile int status;
    private volatile String page;
    private String streamUrl;
    private StreamInfo told;
    private int calls;

    private final OnTrackInfoListener listener = new OnTrackInfoListener() {
        @Override
        public void onTrackInfoRetrieved(StreamInfo info) {
            told = info;
            calls++;
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean statusPage = exchange.getRequestURI().getPath().equals("/7.html")
                        && exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla");
                // The page is sent even with a 404 or 500 status, so the error tests show that the
                // task goes by the status code and not by the body.
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(statusPage ? status : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // The stream URL ends in /live, while the server serves figures only at /7.html. The task
        // must build the status-page address from this URL's host and port.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Waits for the started task and delivers its result on the UI thread. */
    private Object finish(TrackInfoTask<?, ?> task) throws Exception {
        // get() blocks until the background work ends; the result is handed to the main looper,
        // and only idle() runs that step, which calls the listener.
        Object result = task.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls);
        return result;
    }

    @Test
    public void statusPageOfTheStreamServerGivesItsFigures() throws Exception {
        status = 200;
        // The figures come after the body tag, separated by commas: 12 current, 1 online, 30 peak,
        // 100 max, 9 unique and 128 bitrate. Everything after the sixth comma is the title, which
        // keeps its own comma and has &amp; turned into &.
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,30,100,9,128,Artist - Song, live &amp; loud</body></html>";
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
        task.execute(streamUrl);
        finish(task);
        assertEquals("Artist - Song, live & loud", told.getName());
        assertEquals(12, told.currentListeners);
        assertEquals(1, told.online);
        assertEquals(30, told.peakListeners);
        assertEquals(100, told.maxListeners);
        assertEquals(9, told.uniqueListeners);
        assertEquals(128, told.bitrate);
        assertEquals(0, task.errorCode);
    }

    @Test
    public void unusableStatusPagesFailWithTheirErrorCodes() throws Exception {
        status = 200;
        page = "<html><body><h1>Welcome</h1>Listen here</body></html>";
        RemoteTrackInfoTask badHtml = new RemoteTrackInfoTask(listener);
        badHtml.execute(streamUrl);
        finish(badHtml);
        // A page without the figure list still calls the listener once, with null.
        assertNull(told);
        assertEquals(RemoteTrackInfoTask.ERROR_BAD_HTML, badHtml.errorCode);

        calls = 0;
        // Setting told to a non-null value first makes assertNull prove that this task delivered
        // null, not that the earlier null was left over.
        told = StreamInfo.empty();
        status = 500;
        RemoteTrackInfoTask httpError = new RemoteTrackInfoTask(listener);
        httpError.execute(streamUrl);
        finish(httpError);
        assertNull(told);
        assertEquals(RemoteTrackInfoTask.ERROR_HTTP, httpError.errorCode);
    }

    @Test
    public void fileTagsAreToldAsEmptyInfoAndAMissingFileAsFailure() throws Exception {
        String episode = "/sdcard/Podcasts/episode.mp3";
        // The shadow retriever answers for this path from registered data, so no file has to
        // exist.
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        FileInfoLoadTask tagged = new FileInfoLoadTask(listener);
        tagged.execute(episode);
        assertEquals("The Band", ((TrackInfo) finish(tagged)).artist);
        // assertSame shows that StreamInfo.empty() returns one shared instance, and that a file
        // lookup gives the listener that instance while its tags come back as the task's result.
        assertSame(StreamInfo.empty(), told);

        // The platform's retriever throws this for a path that does not exist; the host's does not.
        String missing = "/sdcard/Podcasts/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing),
                new IllegalArgumentException(missing + " does not exist"));
        calls = 0;
        // Reset as above, so the null checks below concern only this task.
        told = StreamInfo.empty();
        FileInfoLoadTask fileTask = new FileInfoLoadTask(listener);
        fileTask.execute(missing);
        assertNull(finish(fileTask));
        assertNull(told);
    }
}
