/*
 * Copies one book format to owner.targetFile on a background thread. It reads the local cache when
 * the format is CLEAN and has a cache path, and otherwise streams from the active cloud service.
 * Progress goes to owner.progressDialog in whole KiB. When the task ends the dialog is cancelled,
 * and owner.callback gets the file only if the copy finished. Setting owner.cancelled stops the
 * loop at the next 1024-byte chunk.
 */
package com.welvevio.calibrecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.welvevio.calibrecloud.cloud.CloudService;
import com.welvevio.calibrecloud.field.SyncState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

final class DownloadTask extends AsyncTask {

    private DownloadDialog owner;

    DownloadTask(DownloadDialog owner) {
        this.owner = owner;
    }

    private File download() {
        File result = null;
        try {
            InputStream in;
            if (owner.format.getStatus() == SyncState.CLEAN && owner.format.getCachePath() != null) {
                in = new FileInputStream(new File(owner.format.getCachePath()));
            } else {
                CloudService cloudStorage = owner.cloudLibrary.getActiveService();
                in = cloudStorage.openStream(cloudStorage.getFilePath(owner.book, owner.format));
            }
            long writtenSize = 0;
            FileOutputStream out = new FileOutputStream(owner.targetFile);
            byte[] buffer = new byte[1024];
            while (!owner.cancelled) {
                int read = in.read(buffer);
                if (read < 0)
                    break;
                out.write(buffer, 0, read);
                writtenSize += read;
                // Progress counts whole KiB written, e.g. 2500 bytes report 2.
                publishProgress(new Integer[] {(int)(writtenSize / 1024)});
            }
            in.close();
            out.close();
            // After a cancel the method returns null, so onPostExecute skips the callback; any
            // exception also leaves null.
            result = owner.cancelled ? null : owner.targetFile;
        } catch (Exception e) {
            Log.e("ILCC", "Failed to download " + owner.format.getName(), e);
        }
        return result;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return download();
    }

    @Override
    protected final void onPostExecute(Object result) {
        File file = (File)result;
        super.onPostExecute(file);
        owner.progressDialog.cancel();
        if (file != null) {
            owner.callback.onDownloaded(owner.book, owner.format, file);
        }
    }

    @Override
    protected final void onProgressUpdate(Object[] values) {
        Integer[] intValues = (Integer[])values;
        super.onProgressUpdate(intValues);
        // A two-value update would set the maximum once, only while it is not yet positive;
        // download publishes a single value, so only setProgress runs for it.
        if ((intValues.length == 2) && (owner.progressDialog.getMax() <= 0)) {
            owner.progressDialog.setMax(intValues[1]);
        }
        if (intValues.length > 0) {
            owner.progressDialog.setProgress(intValues[0]);
        }
    }

}
