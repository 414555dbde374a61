/*
 * Deletes the first given path off the main thread and hands the File.delete result to the
 * listener in onPostExecute. A null listener is allowed; the result is then dropped.
 */
package turtle.disco.onlinemusic.in;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteListener {
        void onResult(boolean success);
    }

    private final DeleteListener listener;

    FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
