/*
 * Runs File.delete on each path in the background and reports one combined result on the main
 * thread; with no paths the result is true.
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given paths off the main thread and tells its listener whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is still tried after a failure: for a, b, c
            // where b fails, a and c are deleted and the result is false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleted(success);
    }
}
