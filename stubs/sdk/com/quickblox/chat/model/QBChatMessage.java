// Stand-in for the QuickBlox SDK class QBChatMessage, which is not served; an in-process store
// replaces the QuickBlox cloud and fills in sender and dialog when the message is created.
package com.quickblox.chat.model;

import java.util.HashMap;

public class QBChatMessage {
    private String body;
    private Integer recipientId;
    private Integer senderId;
    private String dialogId;
    private final HashMap<String, String> properties = new HashMap<>();

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }
}
