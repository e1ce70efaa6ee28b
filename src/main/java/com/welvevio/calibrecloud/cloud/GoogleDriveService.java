/*
 * Presents Google Drive as a read-only CloudService addressed by slash-separated paths.
 * resolvePathId turns paths into Drive folder ids: it walks up to the seeded root entry, queries
 * each missing folder by title under its parent, and caches the ids in pathIds; toCloudFile also
 * caches the ids of folders it sees. Drive calls go through getDriveService, which lazily builds a
 * client for the account stored under the googleAccount preference. Authentication starts in
 * startAuthentication with an account picker, whose result comes back through onAuthResult, which
 * stores the chosen name.
 */
package com.welvevio.calibrecloud.cloud;

import android.accounts.Account;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.welvevio.calibrecloud.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleDriveService extends CloudService {
    /**
     * Restricts the account picker to Google accounts.
     */
    private static final String[] accountTypes = {"com.google"};
    /**
     * Cached account, filled from preferences by getAccount or from the picker result by
     * onAuthResult.
     */
    private Account account;
    private GoogleAccountManager accountManager;
    private Context context;
    /**
     * Built once by getDriveService and then reused; it stays null while token retrieval fails, so
     * later calls try again.
     */
    private Drive drive;
    /**
     * Maps absolute paths to Drive ids; "/" is seeded with Drive's root alias, which ends the
     * upward recursion in resolvePathId.
     */
    private HashMap<String, String> pathIds;

    public GoogleDriveService(JSONObject json, Context context, CloudServiceManager cloudServiceManager) throws JSONException {
        super(json, context, cloudServiceManager);
        this.pathIds = new HashMap<>();
        this.pathIds.put("/", "root");
        this.context = context;
        this.accountManager = new GoogleAccountManager(context);
    }

    /**
     * Queries for folders titled name directly under parentId and returns the first hit. Returns
     * null when there is no hit, when the first hit is explicitly trashed, or when the request
     * fails.
     */
    private File findFolder(String name, String parentId) {
        try {
            Drive.Files.List list = getDriveService().files().list();
            StringBuilder stringBuilder = new StringBuilder("'");
            stringBuilder.append(parentId).append("' in parents");
            // Escapes backslashes and then single quotes so the title stays inside the quoted
            // query literal; for example Bob's becomes Bob\'s. Backslashes must be handled first,
            // or the backslash added before each quote would be doubled.
            stringBuilder.append(" and ").append("title = '").append(name.replace("\\", "\\\\").replaceAll("'", Matcher.quoteReplacement("\\'"))).append("'");
            stringBuilder.append(" and ").append("mimeType = '").append("application/vnd.google-apps.folder");
            stringBuilder.append("'");
            list.setQ(stringBuilder.toString());
            List items = list.execute().getItems();
            if (items.size() > 0) {
                File file = (File) items.get(0);
                // An item without the explicitlyTrashed key counts as not trashed.
                if (!file.containsKey("explicitlyTrashed")) {
                    return file;
                }
                if (!file.getExplicitlyTrashed().booleanValue()) {
                    return file;
                }
                return null;
            }
        } catch (Exception e) {
            Log.e("ILCC", "Failed to list files", e);
        }
        return null;
    }

    /**
     * Builds a CloudFile whose path joins parentPath and the Drive title without a double slash
     * under root: parent "/" with title Books gives /Books, and parent /Books with title x.db
     * gives /Books/x.db. Folders get their id cached in pathIds, so later lookups under them skip
     * a query. Files get their size and, when present, their download URL, kept as the downloadUrl
     * extra that openFileStream reads.
     */
    private CloudFile toCloudFile(String parentPath, File file) {
        CloudFile cloudFile = new CloudFile();
        cloudFile.setDirectory("application/vnd.google-apps.folder".equals(file.getMimeType()));
        String prefix = "/".equals(parentPath) ? parentPath : parentPath + "/";
        cloudFile.setPath(prefix + file.getTitle());
        if (cloudFile.isDirectory()) {
            this.pathIds.put(cloudFile.getPath(), file.getId());
        } else {
            cloudFile.setSize(file.getFileSize().longValue());
            if (file.containsKey("downloadUrl")) {
                cloudFile.putExtra("downloadUrl", file.getDownloadUrl());
            }
        }
        cloudFile.setRevision(file.getHeadRevisionId());
        return cloudFile;
    }

    /**
     * Resolves recursively. For an uncached /Books/Calibre it first resolves /Books, which
     * resolves "/" to root, and then looks up each folder by name under its parent's id. Only
     * successful lookups are cached, so a missing folder is queried again on every call and yields
     * null.
     */
    private String resolvePathId(String path) {
        String id = this.pathIds.get(path);
        if (id == null) {
            java.io.File file = new java.io.File(path);
            File folder = findFolder(file.getName(), resolvePathId(file.getParentFile().getAbsolutePath()));
            if (folder != null) {
                id = folder.getId();
                this.pathIds.put(path, id);
            }
        }
        return id;
    }

    /**
     * The empty-string default applies when no account name has been stored yet.
     */
    private Account getAccount() {
        if (this.account == null) {
            this.account = this.accountManager.getAccountByName(PreferenceManager.getDefaultSharedPreferences(this.context).getString("googleAccount", ""));
        }
        return this.account;
    }

    /**
     * Creates the Drive client on first use with the read-only Drive scope. On a
     * UserRecoverableAuthException it starts the consent screen directly when the context is an
     * Activity, and otherwise posts a notification that opens it. Either way it returns null until
     * a later call succeeds.
     */
    private Drive getDriveService() {
        Intent intent;
        if (this.drive == null) {
            try {
                ArrayList<String> scopes = new ArrayList<>();
                scopes.add("https://www.googleapis.com/auth/drive.readonly");
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this.context, scopes);
                credential.setSelectedAccountName(getAccount().name);
                // Fetching the token here makes missing consent surface as an exception before the
                // client is built, rather than on the first request.
                credential.getToken();
                this.drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
            } catch (Exception e) {
                Log.e("ILCC", "Failed to get token", e);
                if (e instanceof UserRecoverableAuthException) {
                    UserRecoverableAuthException userRecoverableAuthException = (UserRecoverableAuthException) e;
                    intent = userRecoverableAuthException.getIntent();
                    if (this.context instanceof Activity) {
                        ((Activity) this.context).startActivity(intent);
                    } else {
                        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The flags mark the intent as started from outside an activity, because
                        // it will be launched from the notification.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_FROM_BACKGROUND);
                        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, 0);
                        notificationManager.notify(0, new Notification.Builder(this.context).setSmallIcon(android.R.drawable.ic_dialog_alert).setTicker("Permission requested").setContentTitle("Permission requested").setContentText("for account " + getAccount().name).setContentIntent(pendingIntent).setAutoCancel(true).build());
                    }
                } else {
                    e.printStackTrace();
                }
            }
        }
        return this.drive;
    }

    @Override
    public final CloudType getType() {
        return CloudType.GoogleDrive;
    }

    /**
     * Opens the content of a file described by toCloudFile by issuing an authorized GET on its
     * stored download URL. Returns null when the file has no such URL or the request fails.
     */
    public final InputStream openFileStream(CloudFile cloudFile) {
        String downloadUrl = cloudFile.getExtra("downloadUrl");
        Drive driveService = getDriveService();
        if (downloadUrl == null) {
            return null;
        }
        try {
            return driveService.getRequestFactory().buildGetRequest(new GenericUrl(downloadUrl)).execute().getContent();
        } catch (IOException e) {
            StringBuilder stringBuilder = new StringBuilder("Failed to get input stream for file ");
            stringBuilder.append(cloudFile.getPath());
            Log.e("ILCC", stringBuilder.toString(), e);
            return null;
        }
    }

    /**
     * Resolves the path to metadata and then opens its content. Returns null when either step
     * finds nothing or throws.
     */
    @Override
    public final InputStream openStream(String path) {
        InputStream inputStream = null;
        CloudFile cloudFile;
        try {
            cloudFile = getFile(path);
        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder("Failed to get stream for ");
            stringBuilder.append(path);
            Log.i("ILCC", stringBuilder.toString(), e);
            cloudFile = null;
        }
        if (cloudFile != null) {
            inputStream = openFileStream(cloudFile);
        }
        return inputStream;
    }

    @Override
    public final void downloadFile(String remotePath, String localName, DownloadCallback downloadCallback) {
        // Uses the shared thread pool, so the download runs alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new GoogleDriveDownloadTask(this, remotePath, localName, downloadCallback, this.context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Handles the account picker's result, matched by the 3000000 request code that
     * startAuthentication uses. Returns true only for an OK result with data, even when the named
     * account is not found. A cancelled pick removes this service through the listener, and any
     * other result returns false.
     */
    @Override
    public final boolean onAuthResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 3000000 && resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                // The chosen name is persisted so that getAccount can restore it on a later run.
                String accountName = intent.getExtras().getString("authAccount");
                if (accountName != null && accountName.length() > 0) {
                    this.account = this.accountManager.getAccountByName(accountName);
                    if (this.account != null) {
                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
                        edit.putString("googleAccount", this.account.name);
                        edit.commit();
                    }
                }
                return true;
            }
        } else if (requestCode == 3000000 && resultCode == Activity.RESULT_CANCELED && getListener() != null) {
            getListener().removeService(this);
        }
        return false;
    }

    /**
     * Opens the account picker when no account is cached or stored; otherwise it builds the Drive
     * client, which may itself prompt for consent. It returns false in both cases, and the
     * picker's outcome arrives later through onAuthResult.
     */
    @Override
    public final boolean startAuthentication(Activity activity) {
        if (this.account == null && getAccount() == null) {
            Intent newChooseAccountIntent = AccountPicker.newChooseAccountIntent(getAccount(), null, accountTypes, false, null, null, null, null);
            try {
                activity.startActivityForResult(newChooseAccountIntent, 3000000);
            } catch (ActivityNotFoundException e) {
                // ActivityNotFoundException means nothing on the device handles the picker intent,
                // so the user sees the upgrade message instead.
                Toast.makeText(this.context, this.context.getString(R.string.upgrade_google_play), Toast.LENGTH_LONG).show();
            }
            return false;
        }
        getDriveService();
        return false;
    }

    /**
     * Lists only the folders directly under path, because the query restricts mimeType to the
     * folder type and excludes trashed items. Results are fetched in pages of up to 1000,
     * following next-page tokens until one is null or empty, and then sorted by CloudFile's
     * natural order. On a failure, whatever was gathered so far is returned, possibly an empty
     * list.
     */
    @Override
    public final List<CloudFile> listFiles(String path) {
        ArrayList arrayList = new ArrayList();
        try {
            String parentId = resolvePathId(path);
            Drive.Files.List list = getDriveService().files().list();
            StringBuilder stringBuilder = new StringBuilder("'");
            stringBuilder.append(parentId).append("'");
            stringBuilder.append(" in parents");
            stringBuilder.append(" and ").append("trashed = false");
            stringBuilder.append(" and ").append("mimeType='application/vnd.google-apps.folder'");
            list.setQ(stringBuilder.toString());
            list.setMaxResults(1000);
            do {
                FileList fileList = list.execute();
                for (File file : fileList.getItems()) {
                    if (file.containsKey("mimeType")) {
                        // toCloudFile also caches each folder's id, so listing a folder speeds up
                        // later lookups beneath it.
                        arrayList.add(toCloudFile(path, file));
                    }
                }
                list.setPageToken(fileList.getNextPageToken());
            } while (list.getPageToken() != null && list.getPageToken().length() > 0);
            Collections.sort(arrayList);
        } catch (Exception e) {
            Log.e("ILCC", "Failed to list files", e);
        }
        return arrayList;
    }

    @Override
    public final boolean isLinked() {
        // Counts as linked when an account is cached or stored, or when a Drive client already
        // exists.
        return this.account != null || getAccount() != null || this.drive != null || this.account != null && getDriveService() != null;
    }

    /**
     * Looks up a single item by title under its parent folder's id. Returns null when the parent
     * cannot be resolved, nothing matches, the first match is explicitly trashed, or a request
     * fails. Unlike findFolder it matches any mime type, so it finds folders as well as files.
     */
    @Override
    public final CloudFile getFile(String path) {
        try {
            Drive.Files.List list = getDriveService().files().list();
            java.io.File file = new java.io.File(path);
            String parentId = resolvePathId(file.getParentFile().getAbsolutePath());
            if (parentId == null) {
                return null;
            }
            StringBuilder stringBuilder = new StringBuilder("'");
            stringBuilder.append(parentId).append("' in parents");
            // Uses the same escaping as findFolder, so names containing quotes or backslashes stay
            // inside the query literal.
            stringBuilder.append(" and ").append("title = '").append(file.getName().replace("\\", "\\\\").replaceAll("'", Matcher.quoteReplacement("\\'"))).append("'");
            list.setQ(stringBuilder.toString());
            List items = list.execute().getItems();
            if (items.size() > 0) {
                File driveFile = (File) items.get(0);
                if (!driveFile.containsKey("explicitlyTrashed")) {
                    return toCloudFile(file.getParentFile().getAbsolutePath(), driveFile);
                }
                if (!driveFile.getExplicitlyTrashed().booleanValue()) {
                    return toCloudFile(file.getParentFile().getAbsolutePath(), driveFile);
                }
                return null;
            }
        } catch (Exception e) {
            Log.e("ILCC", "Failed to list files", e);
        }
        return null;
    }

    /**
     * No separate finishing step happens here; the result is always false.
     */
    @Override
    public final boolean finishAuthentication() {
        return false;
    }

    @Override
    public final String getDisplayName() {
        return this.context.getString(R.string.google_drive);
    }

    /**
     * Existence is checked with a full metadata lookup, so a trashed item or a failed request also
     * counts as absent.
     */
    @Override
    public final boolean fileExists(String path) {
        return getFile(path) != null;
    }

    /**
     * Adds nothing to the base serialization; the account name is kept in shared preferences
     * instead.
     */
    @Override
    public final JSONObject toJson() {
        return super.toJson();
    }
}
