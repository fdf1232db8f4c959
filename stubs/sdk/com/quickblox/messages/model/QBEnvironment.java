// Stand-in for the QuickBlox SDK enum QBEnvironment, which is not served.
package com.quickblox.messages.model;

public enum QBEnvironment {
    DEVELOPMENT, PRODUCTION
}
