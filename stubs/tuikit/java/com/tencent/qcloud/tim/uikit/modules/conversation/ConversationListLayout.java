// Stand-in for the Tencent chat UI kit (not Tencent's code): the list inside ConversationLayout. Each
// row shows the peer's name, the last message, its time and an unread badge; a tap goes to the
// OnItemClickListener.
package com.tencent.qcloud.tim.uikit.modules.conversation;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.qcloud.tim.uikit.component.UnreadCountTextView;
import com.tencent.qcloud.tim.uikit.modules.conversation.base.ConversationInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConversationListLayout extends RecyclerView {
    /**
     * Here the listener gets only the tapped ConversationInfo, unlike the kit's
     * OnItemClickListener, whose onItemClick also passes the row view and its position.
     */
    public interface OnItemClickListener {
        void onItemClick(ConversationInfo conversation);
    }

    private OnItemClickListener onItemClickListener;

    public ConversationListLayout(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context));
        super.setAdapter(new ConversationListAdapter());
    }

    @Override
    public ConversationListAdapter getAdapter() {
        return (ConversationListAdapter) super.getAdapter();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public class ConversationListAdapter extends RecyclerView.Adapter<ViewHolder> {
        private List<ConversationInfo> list = new ArrayList<>();

        public List<ConversationInfo> getList() {
            return list;
        }

        void setList(List<ConversationInfo> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context c = parent.getContext();
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            // Rows here carry no avatar, unlike the kit's conversation rows, which show the peer's
            // face beside the name.
            LinearLayout row = new LinearLayout(c);
            row.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            LinearLayout texts = new LinearLayout(c);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(c);
            title.setTextColor(Color.BLACK);
            texts.addView(title);
            TextView last = new TextView(c);
            last.setSingleLine(true);
            texts.addView(last);
            row.addView(texts, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            LinearLayout side = new LinearLayout(c);
            side.setOrientation(LinearLayout.VERTICAL);
            side.setGravity(Gravity.END);
            side.addView(new TextView(c));
            side.addView(new UnreadCountTextView(c));
            row.addView(side);
            return new ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ConversationInfo info = list.get(position);
            ViewGroup row = (ViewGroup) holder.itemView;
            ViewGroup texts = (ViewGroup) row.getChildAt(0);
            ViewGroup side = (ViewGroup) row.getChildAt(1);
            ((TextView) texts.getChildAt(0)).setText(info.getTitle());
            ((TextView) texts.getChildAt(1)).setText(String.valueOf(info.getLastMessage().getExtra()));
            ((TextView) side.getChildAt(0)).setText(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                    .format(new Date(info.getLastMessageTime() * 1000)));
            TextView unread = (TextView) side.getChildAt(1);
            unread.setVisibility(info.getUnRead() > 0 ? View.VISIBLE : View.GONE);
            unread.setText(info.getUnRead() > 99 ? "99+" : String.valueOf(info.getUnRead()));
            row.setOnClickListener(v -> {
                if (onItemClickListener != null) onItemClickListener.onItemClick(info);
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
