// Stand-in for the Tencent chat UI kit (not Tencent's code): a message as the kit shows it; extra is
// the text shown for it (the text, or "[自定义消息]" for custom data such as the end-of-consultation
// notice).
package com.tencent.qcloud.tim.uikit.modules.message;

import com.tencent.imsdk.v2.V2TIMMessage;

public class MessageInfo {
    public static final String CUSTOM_TEXT = "[自定义消息]";

    private final Object extra;
    private final boolean self;

    public MessageInfo(V2TIMMessage message, String viewer) {
        extra = message.getText() != null ? message.getText() : CUSTOM_TEXT;
        self = message.getSender().equals(viewer);
    }

    public Object getExtra() {
        return extra;
    }

    /** True if the viewer sent it. */
    public boolean isSelf() {
        return self;
    }
}
