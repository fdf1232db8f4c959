package com.galbeto.sample.core.utils.constant;

public interface GcmConsts {
    String VIDEO_CALL="YOUR_GCM_SENDER_ID";

    /**
     * Action fired when a new GCM event arrives
     */
    String ACTION_NEW_GCM_EVENT = "new-push-event";

    /**
     * Name of the extra added to the GCM message
     */
    String EXTRA_GCM_MESSAGE = "message";

    String GIVE_POINT = "give-point";
}
