/*
 * Writes an AudioCacheMap to app storage on the IntentService's worker thread and reports the
 * outcome by broadcast. The map arrives parcelled, so getParcelableExtra rebuilds it through
 * AudioCacheMap.CREATOR before writeTo saves it in the same form, which AudioCacheLoader reads
 * back.
 */
package com.mivorio.dev245803.app667242;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of AUDIO_CACHE to the app-private file FILENAME and broadcasts SAVED,
 * or ERROR when there is no name or map or the write fails. Both carry FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev245803.app667242.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app667242.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // Becomes SAVED only once writeTo returns without throwing.
        String result = "com.mivorio.dev245803.app667242.AudioCacheSaver.broadcast.ERROR";
        if (filename != null && filename.length() > 0 && cache != null) {
            // MODE_PRIVATE replaces any earlier contents of the file; the buffer is flushed and
            // the stream closed when the block ends.
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                cache.writeTo(out);
                result = "com.mivorio.dev245803.app667242.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | RuntimeException e) {
                // A name with a path separator throws IllegalArgumentException.
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }
}
