// Stand-in for the QuickBlox SDK class QBChatDialog, which is not served: a dialog of the
// in-process store as the current user sees it (name = the other occupant, own unread count).
package com.quickblox.chat.model;

public class QBChatDialog {
    private final String dialogId;
    private final String name;
    private final String lastMessage;
    private final Integer unreadMessageCount;
    private final QBDialogType type;

    public QBChatDialog(String dialogId, String name, String lastMessage,
                        Integer unreadMessageCount, QBDialogType type) {
        this.dialogId = dialogId;
        this.name = name;
        this.lastMessage = lastMessage;
        this.unreadMessageCount = unreadMessageCount;
        this.type = type;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getName() {
        return name;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public Integer getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public QBDialogType getType() {
        return type;
    }
}
