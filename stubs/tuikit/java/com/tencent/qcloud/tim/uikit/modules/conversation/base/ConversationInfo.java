// Stand-in for the Tencent chat UI kit (not Tencent's code): one row of a user's conversation list,
// read from the in-process IM (V2TIMManager): peer id, shown name, unread count, last message and its
// time in seconds.
package com.tencent.qcloud.tim.uikit.modules.conversation.base;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;

import java.util.ArrayList;

public class ConversationInfo {
    private final String id;
    private final String conversationId;
    private final String title;
    private final int unRead;
    private final long lastMessageTime;
    private final MessageInfo lastMessage;

    private ConversationInfo(V2TIMConversation c, String viewer) {
        id = c.getUserID();
        conversationId = c.getConversationID();
        title = c.getShowName();
        unRead = c.getUnreadCount();
        lastMessageTime = c.getLastMessage().getTimestamp();
        lastMessage = new MessageInfo(c.getLastMessage(), viewer);
    }

    /** user's conversations, the latest first. */
    public static ArrayList<ConversationInfo> listOf(String user) {
        ArrayList<ConversationInfo> list = new ArrayList<>();
        for (V2TIMConversation c : V2TIMManager.getInstance().getConversationList(user)) {
            list.add(new ConversationInfo(c, user));
        }
        return list;
    }

    /** The peer's IM id. */
    public String getId() {
        return id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getTitle() {
        return title;
    }

    public int getUnRead() {
        return unRead;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public MessageInfo getLastMessage() {
        return lastMessage;
    }
}
