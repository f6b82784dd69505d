/*
 * Deletes each given path on a background thread and hands the combined result to an optional
 * callback on the main thread.
 */
package com.syvetro.hj.samiallah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether all of them went
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for(String path : paths)
        {
            // & does not short-circuit, so every path is still tried after a failure; with no
            // paths the result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if(callback != null)
            callback.onDeleted(success);
    }

    interface DeleteCallback
    {
        void onDeleted(boolean success);
    }
}
