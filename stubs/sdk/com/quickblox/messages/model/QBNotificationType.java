// Stand-in for the QuickBlox SDK enum QBNotificationType, which is not served.
package com.quickblox.messages.model;

public enum QBNotificationType {
    PUSH, EMAIL
}
