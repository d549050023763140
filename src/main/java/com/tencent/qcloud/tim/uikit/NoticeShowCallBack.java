/*
 * Declares one callback through which a list of ConversationInfo entries is handed to an
 * implementer.
 */
package com.tencent.qcloud.tim.uikit;

import com.tencent.qcloud.tim.uikit.modules.conversation.base.ConversationInfo;

import java.util.ArrayList;

public interface NoticeShowCallBack {
    void noticeShowCb(ArrayList<ConversationInfo> mgs);
}
