// Stand-in for the Tencent IM SDK (not served as Java; not Tencent's code): one C2C message kept in
// memory by V2TIMManager; either text or custom bytes.
package com.tencent.imsdk.v2;

public class V2TIMMessage {
    String msgID;
    long seq;
    String sender;
    String receiver;
    long timestamp;
    String text;
    byte[] customData;

    public String getMsgID() {
        return msgID;
    }

    public String getSender() {
        return sender;
    }

    /** Seconds since the epoch. */
    public long getTimestamp() {
        return timestamp;
    }

    /** Null for a custom message. */
    public String getText() {
        return text;
    }

    public byte[] getCustomData() {
        return customData;
    }
}
