/*
 * Downloads a Google Drive file into app-private storage off the UI thread. downloadContent
 * resolves the path to a CloudFile through GoogleDriveService.getFile, opens that file's content
 * stream and copies it in 1024-byte chunks; any failure becomes an error string. onPostExecute
 * then passes the local name and revision to the callback, or reports and logs the error.
 */
package com.welvevio.calibrecloud.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

final class GoogleDriveDownloadTask extends AsyncTask {
    private CloudFile cloudFile;
    private Context context;
    private DownloadCallback callback;
    private String localName;
    private String remotePath;
    private GoogleDriveService service;

    public GoogleDriveDownloadTask(GoogleDriveService googleDriveService, String remotePath, String localName, DownloadCallback downloadCallback, Context context) {
        this.service = googleDriveService;
        this.remotePath = remotePath;
        this.localName = localName;
        this.callback = downloadCallback;
        this.context = context;
    }

    /**
     * Returns null on success or a non-null error text. Falling back to toString keeps the text
     * non-null when an exception has no message, because null would be read as success.
     */
    private String downloadContent() {
        try {
            this.cloudFile = this.service.getFile(this.remotePath);
            FileOutputStream output = this.context.openFileOutput(this.localName, Context.MODE_PRIVATE);
            // If getFile found nothing, cloudFile is null here and the resulting exception takes
            // the error path.
            InputStream input = new BufferedInputStream(this.service.openFileStream(this.cloudFile));
            byte[] buffer = new byte[1024];
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    output.close();
                    input.close();
                    return null;
                }
                output.write(buffer, 0, read);
            }
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return downloadContent();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String error = (String) result;
        super.onPostExecute(error);
        if (error == null) {
            // The revision is passed as null when no CloudFile was set.
            this.callback.onSuccess(this.localName, this.cloudFile != null ? this.cloudFile.getRevision() : null);
            return;
        }
        this.callback.onError(error);
        StringBuilder stringBuilder = new StringBuilder("Failed to get file ");
        stringBuilder.append(this.remotePath).append(": ").append(error);
        Log.e("ILCC", stringBuilder.toString());
    }
}
