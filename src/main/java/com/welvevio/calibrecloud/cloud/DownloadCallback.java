/*
 * Receives a download's outcome: either an error message, or the stored local name and revision.
 */
package com.welvevio.calibrecloud.cloud;

public interface DownloadCallback {
    void onError(String message);

    void onSuccess(String localName, String revision);
}
