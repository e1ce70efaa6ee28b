/*
 * Unchecked exception with a message, so callers need not declare it.
 */
package com.welvevio.calibrecloud.field;

public final class CalibreDbException extends RuntimeException {

    public CalibreDbException(String message) {
        super(message);
    }
}
