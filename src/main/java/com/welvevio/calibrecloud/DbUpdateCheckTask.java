package com.welvevio.calibrecloud;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.welvevio.calibrecloud.cloud.CloudFile;
import com.welvevio.calibrecloud.cloud.CloudService;

import java.io.File;

/**
 * Checks in the background whether the local Calibre metadata.db is current and fetches it again
 * when it is not.
 */
final class DbUpdateCheckTask extends AsyncTask {

    private MainActivity activity;

    DbUpdateCheckTask(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * True means no reload is needed, and false triggers refreshBooks(true), a fresh download.
     */
    private Boolean checkUpToDate() {
        try {
            if (activity.cloudManager == null)
                return true;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            CloudService cloud = activity.cloudManager.getActiveService();
            long lastCheck = sp.getLong("LastDBUpdateCheck", 0);
            // With no linked cloud or no library path there is nothing to compare, so the data
            // counts as current.
            if ((cloud == null) || !cloud.isLinked() || cloud.getPath() == null)
                return true;

            File localFile = new File(activity.cloudManager.getActiveService().getLiveDbName());
            // An empty local file is treated the same as a missing one.
            boolean localExists = localFile.exists() && (localFile.length() > 0);

            // The cloud is asked at most once every 24 hours, and only when a local copy and a
            // known revision exist.
            if (localExists && ((System.currentTimeMillis() - lastCheck) > DateUtils.DAY_IN_MILLIS) && cloud.getRevision() != null) {

                try {
                    CloudFile cf = cloud.getFile(cloud.getPath() + File.separator + "metadata.db");
                    // The check time is saved only after the remote lookup returns, so a failed
                    // lookup is retried on the next run.
                    sp.edit().putLong("LastDBUpdateCheck", System.currentTimeMillis()).apply();
                    // A missing remote file or an equal revision both count as up to date.
                    return (cf == null) || (cloud.getRevision().equals(cf.getRevision()));
                } catch (Exception e) {
                    return true; // let it go
                }
            } else {
                // Inside the 24-hour window, only a missing or empty local file forces a reload.
                return localExists;
            }
        } catch (Exception e) {
            // Any failure outside the remote lookup returns false, which causes a reload.
            return false;
        }
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        return checkUpToDate();
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (!((Boolean)result).booleanValue()) {
            activity.refreshBooks(true);
        }
    }

}
