package com.welvevio.calibrecloud.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welvevio.calibrecloud.R;
import com.welvevio.calibrecloud.field.Book;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jsonio.BookFile;
import org.json.JSONException;
import org.json.JSONObject;

public final class SampleCloudService extends CloudService {
    /**
     * Opened lazily by openSampleZip and cleared by reset, so the next stream reopens it.
     */
    private ZipFile sampleZip = null;

    public SampleCloudService(JSONObject json, Context context) throws JSONException {
        super(json, context, null);
    }

    /**
     * Copies the raw resource only when the target file is absent, so later calls and later runs
     * reuse the copy.
     */
    private void openSampleZip() {
        if (this.sampleZip == null) {
            File file = new File(getContext().getFilesDir(), "Calibre_Sample.zip");
            try {
                if (!file.exists()) {
                    // Try-with-resources closes both streams even if the copy fails partway.
                    try (InputStream input = getContext().getResources().openRawResource(R.raw.calibre_sample);
                         OutputStream output = new FileOutputStream(file)) {
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int read = input.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                }
                if (file.exists()) {
                    this.sampleZip = new ZipFile(file);
                }
            } catch (Exception e) {
                Log.e("ILCC", "Failed to open sample zip", e);
                // A partial copy would be taken for the whole zip on the next call.
                file.delete();
            }
        }
    }

    @Override
    public final CloudType getType() {
        return CloudType.Sample;
    }

    @Override
    public final InputStream openStream(String path) {
        // Only plain http URLs take this branch; every other path is treated as an entry name
        // inside the zip.
        if (path.startsWith("http://")) {
            try {
                return new URL(path).openConnection().getInputStream();
            } catch (Exception e) {
                StringBuilder stringBuilder = new StringBuilder("Failed to get http file ");
                stringBuilder.append(path);
                Log.e("ILCC", stringBuilder.toString());
                return null;
            }
        } else {
            try {
                // If the zip could not be opened, sampleZip stays null, and the exception from
                // getEntry is caught below, so the method returns null.
                openSampleZip();
                ZipEntry entry = this.sampleZip.getEntry(path);
                if (entry != null) {
                    return this.sampleZip.getInputStream(entry);
                }
                return null;
            } catch (Exception e) {
                Log.e("ILCC", "Failed to open file " + path, e);
                return null;
            }
        }
    }

    // Builds a Project Gutenberg download URL from an identifier of the form "scheme:id" or "scheme:id-variant".
    @Override
    public final String getFilePath(Book book, BookFile bookFile) {
        String identifiers = book.getIdentifiers();
        // Falls back to the base path unless the identifier has a colon at index 2 or later: ab:5
        // qualifies, a:5 does not.
        if (identifiers == null || identifiers.length() <= 0 || identifiers.indexOf(':') <= 1) {
            return super.getFilePath(book, bookFile);
        }
        int position = identifiers.indexOf(':') + 1;
        String bookId = identifiers.substring(position, identifiers.length());
        position = bookId.indexOf('-');
        String variant = "noimages";
        // A dash counts only when it is not the first character. For example, 123-images splits
        // into id 123 and variant images, while -x keeps the whole text as the id with the
        // noimages default.
        if (position > 0) {
            variant = bookId.substring(position + 1, bookId.length());
            bookId = bookId.substring(0, position);
        }
        // Extension case is ignored and mobi maps to kindle. For bookId 123, extension MOBI and no
        // variant, the result ends in 123.kindle.noimages.
        String format = "mobi".equals(bookFile.getExtension().toLowerCase()) ? "kindle" : bookFile.getExtension().toLowerCase();
        StringBuilder stringBuilder = new StringBuilder("http://www.gutenberg.org/ebooks/");
        stringBuilder.append(bookId).append(".").append(format);
        stringBuilder.append(".").append(variant);
        return stringBuilder.toString();
    }

    @Override
    public final void downloadFile(String remotePath, String localName, DownloadCallback downloadCallback) {
        // Runs on AsyncTask's default executor, unlike the Drive service, which uses the thread
        // pool.
        new SampleDownloadTask(this, remotePath, localName, downloadCallback, getContext()).execute(new Void[0]);
    }

    /**
     * There is no sign-in, so the auth callbacks and isLinked report success unconditionally.
     */
    @Override
    public final boolean onAuthResult(int requestCode, int resultCode, Intent intent) {
        return true;
    }

    @Override
    public final boolean startAuthentication(Activity activity) {
        return true;
    }

    /**
     * Always returns exactly one entry: for the root, a directory named Calibre Sample; for any
     * other path, its metadata.db with a nominal size of 1.
     */
    @Override
    public final List<CloudFile> listFiles(String path) {
        ArrayList<CloudFile> arrayList = new ArrayList<>();
        CloudFile cloudFile = new CloudFile();
        cloudFile.setRevision("1");
        if ("/".equals(path)) {
            cloudFile.setDirectory(true);
            cloudFile.setPath("Calibre Sample");
        } else {
            cloudFile.setDirectory(false);
            cloudFile.setSize(1L);
            cloudFile.setPath("Calibre Sample/metadata.db");
        }
        arrayList.add(cloudFile);
        return arrayList;
    }

    @Override
    public final boolean isLinked() {
        return true;
    }

    /**
     * Reports any path as an existing file of nominal size 1 without checking the zip, in line
     * with fileExists.
     */
    @Override
    public final CloudFile getFile(String path) {
        CloudFile cloudFile = new CloudFile();
        cloudFile.setRevision("1");
        cloudFile.setPath(path);
        cloudFile.setDirectory(false);
        cloudFile.setSize(1L);
        return cloudFile;
    }

    @Override
    public final boolean finishAuthentication() {
        return true;
    }

    @Override
    public final String getDisplayName() {
        return getContext().getString(R.string.sample_cloud);
    }

    @Override
    public final boolean fileExists(String path) {
        return true;
    }

    /**
     * Closing and dropping the zip lets a later openStream reopen it from the copied file.
     */
    @Override
    public final void reset() {
        super.reset();
        try {
            if (this.sampleZip != null) {
                this.sampleZip.close();
                this.sampleZip = null;
            }
        } catch (IOException e) {
            Log.e("ILCC", "Failed to close zip", e);
        }
    }
}
