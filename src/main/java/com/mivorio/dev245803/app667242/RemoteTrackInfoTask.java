/*
 * Builds the status page URL from the stream URL's host and port, downloads the page and parses it
 * in doInBackground. That method also stores the stream URL, the page text, any IOException and an
 * error code in fields. onPostExecute reads those fields to choose one outcome. With an
 * AudioItemDownloadListener the outcome is success, badHtml or error. Otherwise the base class
 * hands the parsed result, or null, to the OnTrackInfoListener: Callback passes it on unchanged,
 * and Listener splits it into onComplete or onException.
 */
package com.mivorio.dev245803.app667242;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page (scheme://host:port/7.html) of the live stream URL given to
 * execute() and parses it into a StreamInfo. On failure the listener gets null and errorCode says
 * why: ERROR_HTTP and ERROR_BAD_HTML mean the server has no usable page, so the screens keep the URL
 * as their last bad html and skip it; ERROR_CONNECTION may pass.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, StreamInfo> {

    /** Told the parsed page, or the stream URL and ERROR_ code of a failed lookup. */
    interface DownloadListener {
        void onDownloaded(StreamInfo info);

        void onError(String url, int errorCode);
    }

    /** 25655's listener: onStreamInfo is told what onTrackInfoRetrieved is. */
    public interface Callback extends OnTrackInfoListener {
        void onStreamInfo(StreamInfo info);

        @Override
        default void onTrackInfoRetrieved(StreamInfo info) {
            onStreamInfo(info);
        }
    }

    /** 25650's listener: the figures, or onException when the lookup failed. */
    public interface Listener extends OnTrackInfoListener {
        void onComplete(StreamInfo info);

        void onException();

        @Override
        default void onTrackInfoRetrieved(StreamInfo info) {
            if (info != null) {
                onComplete(info);
            } else {
                onException();
            }
        }
    }

    /**
     * Negative, so none of them equals the 0 that errorCode keeps after a successful lookup.
     */
    static final int ERROR_HTTP = -1;
    static final int ERROR_CONNECTION = -2;
    static final int ERROR_BAD_HTML = -3;

    /**
     * Applies to connecting and to each blocking read separately, so a slow page can take longer
     * than 15 s in all.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /** A status page is a few hundred bytes; more is a stream or another site's page. */
    private static final int MAX_PAGE_BYTES = 16384;

    /**
     * 25648's listener: success() is told the text of the page, badHtml() the stream URL of a
     * server with no usable page, error() why the connection failed.
     */
    public interface AudioItemDownloadListener extends TrackInfoTask.TrackInfoResultHandler {
        void badHtml(String html);
    }

    /** 0, or the ERROR_ code of the failed lookup. */
    volatile int errorCode;

    private AudioItemDownloadListener pageListener;
    private volatile String url;
    private volatile String html;
    private volatile IOException failure;

    /**
     * pageListener stays null here, so onPostExecute leaves delivery to the base class.
     */
    public RemoteTrackInfoTask(OnTrackInfoListener listener) {
        super(listener);
    }

    public RemoteTrackInfoTask(AudioItemDownloadListener listener) {
        super(listener);
        pageListener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // The stream URL is stored before anything can fail, so badHtml can still report it. A
            // malformed URL throws MalformedURLException, an IOException, and so ends as
            // ERROR_CONNECTION.
            URL stream = new URL(url = urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // v1 servers send the page to browsers only; other agents get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status but 200, such as 404, is ERROR_HTTP and stores no exception.
            // getResponseCode itself throws when the server can't be reached, which leads to the
            // catch instead.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            // The raw text is kept so success() can receive it. On success errorCode stays at its
            // initial 0.
            StreamInfo info = StreamInfo.fromHtmlAndroid(html = read(connection.getInputStream()));
            if (info == null) {
                errorCode = ERROR_BAD_HTML;
            }
            return info;
        } catch (IOException e) {
            e.printStackTrace();
            failure = e;
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // Listener maps the null from a failed lookup to onException, while Callback passes null
        // straight to onStreamInfo.
        if (pageListener == null) {
            super.onPostExecute(info);
        } else if (info != null) {
            pageListener.success(html);
        } else if (errorCode == ERROR_CONNECTION) {
            pageListener.error(failure);
        } else {
            pageListener.badHtml(url);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int count;
            // The cap is checked before each read, so the last read can overshoot it by up to one
            // buffer: at most 16383 + 4096 = 20479 bytes are kept.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // Decoded as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }
}
