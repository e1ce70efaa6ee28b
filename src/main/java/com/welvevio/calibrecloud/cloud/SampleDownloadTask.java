/*
 * Copies one file from SampleCloudService into app-private storage in the background and reports
 * to a DownloadCallback on the UI thread. Errors become a message string, with null meaning
 * success. Success always reports revision "1", matching the fixed revision the sample service
 * lists.
 */
package com.welvevio.calibrecloud.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

final class SampleDownloadTask extends AsyncTask {
    private Context context;
    private DownloadCallback callback;
    private String localName;
    private String remotePath;
    private SampleCloudService service;

    public SampleDownloadTask(SampleCloudService sampleCloudService, String remotePath, String localName, DownloadCallback downloadCallback, Context context) {
        this.service = sampleCloudService;
        this.remotePath = remotePath;
        this.localName = localName;
        this.callback = downloadCallback;
        this.context = context;
    }

    /**
     * Try-with-resources closes both streams on every path. A null stream from openStream fails on
     * the first read with an IOException, which becomes the error text.
     */
    private String downloadContent() {
        try (FileOutputStream output = this.context.openFileOutput(this.localName, Context.MODE_PRIVATE);
             InputStream input = new BufferedInputStream(this.service.openStream(this.remotePath))) {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    return null;
                }
                output.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // toString stands in for a missing message so that an error never comes back as null,
            // which would be read as success.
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
            this.callback.onSuccess(this.localName, "1");
            return;
        }
        // The failure goes to the callback first, and is then logged together with the remote
        // path.
        this.callback.onError(error);
        StringBuilder stringBuilder = new StringBuilder("Failed to get file ");
        stringBuilder.append(this.remotePath).append(": ").append(error);
        Log.e("ILCC", stringBuilder.toString());
    }
}
