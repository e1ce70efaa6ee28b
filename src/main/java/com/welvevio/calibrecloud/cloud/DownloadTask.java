/*
 * Copies a remote file from a LocalFilesystemService into app-private storage on a background
 * thread, then reports to a DownloadCallback on the UI thread. download looks up the file's
 * metadata first, so its revision is ready for onSuccess, then streams the bytes in 1024-byte
 * chunks. Any exception is returned as the task result instead of being thrown.
 */
package com.welvevio.calibrecloud.cloud;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

final class DownloadTask extends AsyncTask {
    private LocalFilesystemService cloud;
    private DownloadCallback callback;
    private CloudFile cloudFile;
    private String localName;
    private String remotePath;

    public DownloadTask(LocalFilesystemService service, String remotePath, String localName, DownloadCallback downloadCallback) {
        this.cloud = service;
        this.remotePath = remotePath;
        this.localName = localName;
        this.callback = downloadCallback;
    }

    /**
     * Returns null on success or the caught exception; onPostExecute tells the two apart by that
     * null.
     */
    private Exception download() {
        try {
            this.cloudFile = this.cloud.getFile(this.remotePath);
            // MODE_PRIVATE creates or truncates the named file under the app's files directory.
            FileOutputStream output = this.cloud.getContext().openFileOutput(this.localName, Context.MODE_PRIVATE);
            InputStream input = new BufferedInputStream(this.cloud.openStream(this.remotePath));
            byte[] buffer = new byte[1024];
            while (true) {
                int read = input.read(buffer);
                // A negative count marks the end of the stream, which is the only exit from the
                // copy loop.
                if (read < 0) {
                    output.close();
                    input.close();
                    return null;
                }
                output.write(buffer, 0, read);
            }
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return download();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The cast holds because doInBackground only returns download's result, which is an
        // Exception or null.
        Exception exception = (Exception) result;
        super.onPostExecute(exception);
        if (exception != null) {
            this.callback.onError(exception.getMessage());
        } else {
            this.callback.onSuccess(this.localName, this.cloudFile.getRevision());
        }
    }
}
