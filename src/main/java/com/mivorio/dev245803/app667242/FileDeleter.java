/*
 * Deletes the given paths on an AsyncTask background thread and hands one combined result to the
 * listener in onPostExecute.
 */
package com.mivorio.dev245803.app667242;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells the listener on the main thread. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onComplete(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    /** True when every path was deleted. */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= still runs every delete after one fails, so one missing file does not stop the
            // rest. With no paths the result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onComplete(success);
    }
}
