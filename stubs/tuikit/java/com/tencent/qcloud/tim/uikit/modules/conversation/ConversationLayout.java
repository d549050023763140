// Stand-in for the Tencent chat UI kit (not Tencent's code): the conversation list view. initDefault()
// loads the logged-in user's conversations from the in-process IM into its ConversationListLayout;
// while attached it reloads them when messages change.
package com.tencent.qcloud.tim.uikit.modules.conversation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tim.uikit.modules.conversation.base.ConversationInfo;

public class ConversationLayout extends FrameLayout {
    private final ConversationListLayout conversationList;
    private final Runnable watcher = this::reload;
    private String owner;

    public ConversationLayout(Context context) {
        this(context, null);
    }

    public ConversationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        conversationList = new ConversationListLayout(context);
        addView(conversationList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void initDefault() {
        owner = V2TIMManager.getInstance().getLoginUser();
        reload();
    }

    private void reload() {
        if (owner != null) conversationList.getAdapter().setList(ConversationInfo.listOf(owner));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        V2TIMManager.getInstance().addChangeWatcher(watcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        V2TIMManager.getInstance().removeChangeWatcher(watcher);
        super.onDetachedFromWindow();
    }

    public ConversationListLayout getConversationList() {
        return conversationList;
    }
}
