// Stand-in for the Tencent chat UI kit (not Tencent's code): the chat's input area - one row
// (llInputLayout) with the "结束咨询" button (getTVStop), a text box and "发送", which sends the typed
// text to the chat peer through the in-process IM and empties the box.
package com.tencent.qcloud.tim.uikit.modules.chat.layout.input;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;

public class InputLayout extends LinearLayout {
    private final LinearLayout llInputLayout;
    private final TextView tvStop;
    private final EditText input;
    private String peer;

    public InputLayout(Context context) {
        super(context);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.parseColor("#F3F6FA"));
        llInputLayout = new LinearLayout(context);
        llInputLayout.setGravity(Gravity.CENTER_VERTICAL);
        llInputLayout.setPadding(pad, pad, pad, pad);
        tvStop = new TextView(context);
        tvStop.setText("结束咨询");
        tvStop.setTextColor(Color.parseColor("#0E96FF"));
        tvStop.setPadding(0, 0, pad, 0);
        llInputLayout.addView(tvStop);
        input = new EditText(context);
        llInputLayout.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(v -> send());
        llInputLayout.addView(send);
        addView(llInputLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The IM id the typed text goes to. */
    public void setPeer(String peer) {
        this.peer = peer;
    }

    private void send() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;
        V2TIMManager.getInstance().sendC2CTextMessage(text, peer, new V2TIMValueCallback<V2TIMMessage>() {
            @Override
            public void onSuccess(V2TIMMessage message) {
                input.setText("");
            }

            @Override
            public void onError(int code, String desc) {
                Toast.makeText(getContext(), "发送失败: " + desc, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public LinearLayout getLlInputLayout() {
        return llInputLayout;
    }

    public TextView getTVStop() {
        return tvStop;
    }
}
