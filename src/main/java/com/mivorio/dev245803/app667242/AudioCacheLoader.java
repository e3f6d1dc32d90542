/*
 * Loads the saved audio cache on the IntentService's worker thread and answers with a broadcast,
 * so the caller receives the map in a receiver. The reply always carries FILENAME back, so a
 * receiver can tell which load it answers. The ERROR action is built first and is replaced by
 * LOADED only after a read that throws nothing.
 */
package com.mivorio.dev245803.app667242;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME that AudioCacheSaver wrote and broadcasts LOADED with the map
 * in AUDIO_CACHE; a file not saved yet loads as an empty map. A bad name or file gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev245803.app667242.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app667242.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent reply = new Intent("com.mivorio.dev245803.app667242.AudioCacheLoader.broadcast.ERROR");
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap cache = new AudioCacheMap();
                File file = getFileStreamPath(filename);
                // Checking existence first makes a first run give an empty LOADED map instead of a
                // FileNotFoundException and an ERROR.
                if (file.exists()) {
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                        cache = AudioCacheMap.readFrom(in);
                    }
                }
                reply.setAction("com.mivorio.dev245803.app667242.AudioCacheLoader.broadcast.LOADED");
                // The map goes into the extra through writeToParcel, in the same byte form as the
                // file.
                reply.putExtra(EXTRA_AUDIO_CACHE, cache);
            } catch (IOException | RuntimeException e) {
                // Also a name with a path separator, or an unknown state name in the file.
                e.printStackTrace();
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }
}
