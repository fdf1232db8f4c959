// Stand-in for the QuickBlox SDK class QBRTCTypes, which is not served.
package com.quickblox.videochat.webrtc;

public class QBRTCTypes {

    public enum QBConferenceType {
        QB_CONFERENCE_TYPE_VIDEO, QB_CONFERENCE_TYPE_AUDIO
    }

    public enum QBRTCSessionState {
        QB_RTC_SESSION_NEW, QB_RTC_SESSION_ACTIVE, QB_RTC_SESSION_CONNECTED, QB_RTC_SESSION_CLOSED
    }
}
