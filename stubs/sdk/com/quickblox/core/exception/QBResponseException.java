// Stand-in for the QuickBlox SDK class QBResponseException, which is not served; the in-process
// store raises it where the QuickBlox cloud would answer with an error.
package com.quickblox.core.exception;

import java.util.ArrayList;
import java.util.List;

public class QBResponseException extends Exception {
    private final List<String> errors = new ArrayList<>();

    public QBResponseException(String message) {
        super(message);
        errors.add(message);
    }

    public List<String> getErrors() {
        return errors;
    }
}
