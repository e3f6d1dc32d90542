/*
 * Splits the text of a status page into six integer figures and a title, giving a new StreamInfo
 * for each successful parse or null when the line does not fit. The figures are package fields,
 * set once by the parser. EMPTY is one shared instance with an empty title and every figure left
 * at 0.
 */
package com.mivorio.dev245803.app667242;

import android.text.Html;

/**
 * The figures of a SHOUTcast v1 status page (7.html), whose body is the one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * online is the stream status, 0 when the source is off the air.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo("");

    private final String name;
    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;

    private StreamInfo(String name) {
        this.name = name;
    }

    /** The one instance meaning "no figures"; callers compare with it by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song title, never null. */
    public String getName() {
        return name;
    }

    /**
     * Parses the text of a 7.html page. Html drops the tags and decodes entities; the title is the
     * rest of the line, commas included. Null when the page holds no such status line.
     */
    public static StreamInfo fromHtmlAndroid(String html) {
        if (html == null) {
            return null;
        }
        // The limit of 7 keeps commas inside the title: "5,1,9,32,7,128,Artist, Song" gives six
        // figures and the title "Artist, Song".
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < figures.length; i++) {
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            // A figure that is not a whole number, such as "128k", rejects the whole page rather
            // than keeping the figures parsed before it.
            return null;
        }
        StreamInfo info = new StreamInfo(fields[6]);
        info.currentListeners = figures[0];
        info.online = figures[1];
        info.peakListeners = figures[2];
        info.maxListeners = figures[3];
        info.uniqueListeners = figures[4];
        info.bitrate = figures[5];
        return info;
    }
}
