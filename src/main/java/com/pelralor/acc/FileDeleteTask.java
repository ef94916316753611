package com.pelralor.acc;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells its callback on the main
 * thread whether the file went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteComplete( boolean succeeded );
    }

    private final DeleteCallback callback;

    public FileDeleteTask( DeleteCallback callback )
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground( String... paths )
    {
        return new File( paths[0] ).delete();
    }

    @Override
    protected void onPostExecute( Boolean succeeded )
    {
        if( callback != null )
            callback.onDeleteComplete( succeeded );
    }
}
