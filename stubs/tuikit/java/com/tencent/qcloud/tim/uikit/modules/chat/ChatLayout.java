// Stand-in for the Tencent chat UI kit (not Tencent's code): a C2C chat view built in code - title
// bar, the message list of the logged-in user with the ChatInfo's peer (own messages on the right),
// and the InputLayout. It follows the in-process IM while attached and marks what it shows as read.
package com.tencent.qcloud.tim.uikit.modules.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.tim.uikit.component.TitleBarLayout;
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo;
import com.tencent.qcloud.tim.uikit.modules.chat.layout.input.InputLayout;
import com.tencent.qcloud.tim.uikit.modules.message.MessageInfo;

import java.util.ArrayList;
import java.util.List;

public class ChatLayout extends LinearLayout {
    private final TitleBarLayout titleBar;
    private final RecyclerView messageList;
    private final InputLayout inputLayout;
    private final List<MessageInfo> messages = new ArrayList<>();
    private final Runnable watcher = this::reload;
    private String owner;
    private String peer;

    public ChatLayout(Context context) {
        this(context, null);
    }

    public ChatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleBar = new TitleBarLayout(context);
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        messageList = new RecyclerView(context);
        addView(messageList, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        inputLayout = new InputLayout(context);
        addView(inputLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void initDefault() {
        messageList.setLayoutManager(new LinearLayoutManager(getContext()));
        messageList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                int pad = (int) (10 * getResources().getDisplayMetrics().density);
                FrameLayout row = new FrameLayout(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                row.setPadding(pad, pad / 2, pad, pad / 2);
                TextView text = new TextView(parent.getContext());
                text.setPadding(pad, pad, pad, pad);
                row.addView(text, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                MessageInfo m = messages.get(position);
                TextView text = (TextView) ((FrameLayout) holder.itemView).getChildAt(0);
                text.setText(String.valueOf(m.getExtra()));
                ((FrameLayout.LayoutParams) text.getLayoutParams()).gravity = m.isSelf() ? Gravity.END : Gravity.START;
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(m.isSelf() ? Color.parseColor("#9FD4FF") : Color.WHITE);
                bg.setCornerRadius(text.getPaddingLeft() / 2f);
                text.setBackground(bg);
            }

            @Override
            public int getItemCount() {
                return messages.size();
            }
        });
    }

    /** Shows the logged-in user's conversation with info.getId(). */
    public void setChatInfo(ChatInfo info) {
        // Here the chat is always one-to-one: info.getType() is never read, unlike the kit's
        // ChatLayout, which also opens group chats by that type.
        owner = V2TIMManager.getInstance().getLoginUser();
        peer = info.getId();
        titleBar.setTitle(info.getChatName());
        inputLayout.setPeer(peer);
        reload();
    }

    private void reload() {
        if (owner == null || peer == null) return;
        messages.clear();
        for (V2TIMMessage m : V2TIMManager.getInstance().getMessages(owner, peer)) {
            messages.add(new MessageInfo(m, owner));
        }
        RecyclerView.Adapter<?> adapter = messageList.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        if (!messages.isEmpty()) messageList.scrollToPosition(messages.size() - 1);
        V2TIMManager.getInstance().markRead(owner, peer);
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

    public TitleBarLayout getTitleBar() {
        return titleBar;
    }

    public InputLayout getInputLayout() {
        return inputLayout;
    }
}
