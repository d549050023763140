// Stand-in for the Tencent IM SDK's V2TIMManager (the served SDK is native only; not Tencent's code).
// An in-process IM: login, self profile, and C2C messages kept in memory per user and peer, so what
// one identity sends appears in the other identity's conversation (unread count, last message) in
// the same run, and reaches the message listeners that identity added. Every callback runs on the
// main thread.
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class V2TIMManager {
    public static final int V2TIM_STATUS_LOGINED = 1;
    public static final int V2TIM_STATUS_LOGINING = 2;
    public static final int V2TIM_STATUS_LOGOUT = 3;
    public static final int ERR_NOT_LOGGED_IN = 6014;
    public static final int ERR_INVALID_PARAMETERS = 6017;

    private static final V2TIMManager INSTANCE = new V2TIMManager();

    private int loginStatus = V2TIM_STATUS_LOGOUT;
    private String loginUser;
    private long seq;
    private final Map<String, V2TIMUserFullInfo> profiles = new HashMap<>();
    /** user id -> peer id -> conversation */
    private final Map<String, Map<String, V2TIMConversation>> conversations = new HashMap<>();
    /** listener -> the user logged in when it was added */
    private final Map<V2TIMSimpleMsgListener, String> msgListeners = new LinkedHashMap<>();
    private final List<Runnable> changeWatchers = new ArrayList<>();

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public synchronized int getLoginStatus() {
        return loginStatus;
    }

    public synchronized String getLoginUser() {
        return loginUser;
    }

    /** Logs userID in (replacing any earlier login); an empty id or signature is refused. */
    public synchronized void login(String userID, String userSig, V2TIMCallback callback) {
        if (userID == null || userID.isEmpty() || userSig == null || userSig.isEmpty()) {
            onMain(() -> callback.onError(ERR_INVALID_PARAMETERS, "userID or userSig is empty"));
            return;
        }
        loginStatus = V2TIM_STATUS_LOGINING;
        onMain(() -> {
            synchronized (this) {
                loginUser = userID;
                loginStatus = V2TIM_STATUS_LOGINED;
            }
            callback.onSuccess();
        });
    }

    public synchronized void setSelfInfo(V2TIMUserFullInfo info, V2TIMCallback callback) {
        if (loginUser == null) {
            onMain(() -> callback.onError(ERR_NOT_LOGGED_IN, "not logged in"));
            return;
        }
        V2TIMUserFullInfo p = profile(loginUser);
        if (info.nickname != null) p.nickname = info.nickname;
        if (info.faceUrl != null) p.faceUrl = info.faceUrl;
        onMain(callback::onSuccess);
        fireChange();
    }

    synchronized V2TIMUserFullInfo profile(String userID) {
        V2TIMUserFullInfo p = profiles.get(userID);
        if (p == null) {
            p = new V2TIMUserFullInfo();
            p.userID = userID;
            profiles.put(userID, p);
        }
        return p;
    }

    /** The listener hears messages sent to the user logged in now. */
    public synchronized void addSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        if (loginUser != null) msgListeners.put(listener, loginUser);
    }

    public synchronized void removeSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        msgListeners.remove(listener);
    }

    public V2TIMMessage sendC2CTextMessage(String text, String userID, V2TIMValueCallback<V2TIMMessage> callback) {
        return send(text, null, userID, callback);
    }

    public V2TIMMessage sendC2CCustomMessage(byte[] customData, String userID, V2TIMValueCallback<V2TIMMessage> callback) {
        return send(null, customData, userID, callback);
    }

    private synchronized V2TIMMessage send(String text, byte[] data, String to, V2TIMValueCallback<V2TIMMessage> callback) {
        final String from = loginUser;
        if (from == null || to == null || to.isEmpty()) {
            onMain(() -> callback.onError(from == null ? ERR_NOT_LOGGED_IN : ERR_INVALID_PARAMETERS,
                    from == null ? "not logged in" : "receiver is empty"));
            return null;
        }
        V2TIMMessage m = new V2TIMMessage();
        m.seq = ++seq;
        m.msgID = from + "-" + m.seq;
        m.sender = from;
        m.receiver = to;
        m.timestamp = System.currentTimeMillis() / 1000;
        m.text = text;
        m.customData = data;
        conversation(from, to).messages.add(m);
        if (!to.equals(from)) {
            V2TIMConversation in = conversation(to, from);
            in.messages.add(m);
            in.unreadCount++;
        }
        List<V2TIMSimpleMsgListener> hearers = new ArrayList<>();
        for (Map.Entry<V2TIMSimpleMsgListener, String> e : msgListeners.entrySet()) {
            if (to.equals(e.getValue())) hearers.add(e.getKey());
        }
        V2TIMUserInfo sender = profile(from);
        onMain(() -> {
            if (callback != null) callback.onSuccess(m);
            for (V2TIMSimpleMsgListener l : hearers) {
                if (text != null) l.onRecvC2CTextMessage(m.msgID, sender, text);
                else l.onRecvC2CCustomMessage(m.msgID, sender, data);
            }
        });
        fireChange();
        return m;
    }

    private V2TIMConversation conversation(String user, String peer) {
        Map<String, V2TIMConversation> mine = conversations.get(user);
        if (mine == null) conversations.put(user, mine = new LinkedHashMap<>());
        V2TIMConversation c = mine.get(peer);
        if (c == null) mine.put(peer, c = new V2TIMConversation(peer));
        return c;
    }

    /** user's conversations, the latest message first. */
    public synchronized List<V2TIMConversation> getConversationList(String user) {
        List<V2TIMConversation> list = new ArrayList<>();
        Map<String, V2TIMConversation> mine = conversations.get(user);
        if (mine != null) list.addAll(mine.values());
        Collections.sort(list, (a, b) -> Long.compare(b.getLastMessage().seq, a.getLastMessage().seq));
        return list;
    }

    /** user's messages with peer, oldest first. */
    public synchronized List<V2TIMMessage> getMessages(String user, String peer) {
        Map<String, V2TIMConversation> mine = conversations.get(user);
        V2TIMConversation c = mine == null ? null : mine.get(peer);
        return c == null ? new ArrayList<>() : c.getMessages();
    }

    /** Clears the unread count of user's conversation with peer. */
    public synchronized void markRead(String user, String peer) {
        Map<String, V2TIMConversation> mine = conversations.get(user);
        V2TIMConversation c = mine == null ? null : mine.get(peer);
        if (c == null || c.unreadCount == 0) return;
        c.unreadCount = 0;
        fireChange();
    }

    /** Watchers run on the main thread after any message or profile change. */
    public synchronized void addChangeWatcher(Runnable r) {
        changeWatchers.add(r);
    }

    public synchronized void removeChangeWatcher(Runnable r) {
        changeWatchers.remove(r);
    }

    private void fireChange() {
        List<Runnable> copy = new ArrayList<>(changeWatchers);
        onMain(() -> {
            for (Runnable r : copy) r.run();
        });
    }
}
