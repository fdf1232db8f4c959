// Stand-in for the QuickBlox SDK class QBResponseException, which is not served; the in-process
// store raises it where the QuickBlox cloud would answer with an error.
package com.quickblox.core.exception;

public class QBResponseException extends Exception {
    public QBResponseException(String message) {
        super(message);
    }
}
