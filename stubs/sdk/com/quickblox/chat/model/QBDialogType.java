// Stand-in for the QuickBlox SDK enum QBDialogType, which is not served.
package com.quickblox.chat.model;

public enum QBDialogType {
    PRIVATE, GROUP, PUBLIC_GROUP
}
