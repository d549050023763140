// Stand-in for the Tencent IM SDK (not served as Java; not Tencent's code): one user's C2C
// conversation with a peer, as V2TIMManager keeps it in memory (messages oldest first, unread count).
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMConversation {
    public static final int V2TIM_C2C = 1;

    final String userID;
    final List<V2TIMMessage> messages = new ArrayList<>();
    int unreadCount;

    V2TIMConversation(String userID) {
        this.userID = userID;
    }

    /** The peer's IM id. */
    public String getUserID() {
        return userID;
    }

    public String getConversationID() {
        return "c2c_" + userID;
    }

    /** The peer's nickname from setSelfInfo, or the peer's id. */
    public String getShowName() {
        V2TIMUserInfo p = V2TIMManager.getInstance().profile(userID);
        return p.nickname == null || p.nickname.isEmpty() ? userID : p.nickname;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public V2TIMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public List<V2TIMMessage> getMessages() {
        return new ArrayList<>(messages);
    }
}
