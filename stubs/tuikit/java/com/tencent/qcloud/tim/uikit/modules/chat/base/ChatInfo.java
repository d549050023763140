// Stand-in for the Tencent chat UI kit (not Tencent's code): what a chat screen is opened for - the
// peer (id), its shown name, the conversation type, the order and both parties' IM ids, and whether
// the consultation is still open ("stop": true keeps the input row). The flag is a public field
// (Kotlin `info.stop`) with isStop()/setStop() (Kotlin `info.isStop`) over the same value.
package com.tencent.qcloud.tim.uikit.modules.chat.base;

import java.io.Serializable;

public class ChatInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String chatName;
    private int type;
    private String id;
    private String orderId;
    private String userIMId;
    private String doctorIMId;
    public boolean stop;

    public String getChatName() {
        return chatName;
    }

    public void setChatName(String chatName) {
        this.chatName = chatName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getUserIMId() {
        return userIMId;
    }

    public void setUserIMId(String userIMId) {
        this.userIMId = userIMId;
    }

    public String getDoctorIMId() {
        return doctorIMId;
    }

    public void setDoctorIMId(String doctorIMId) {
        this.doctorIMId = doctorIMId;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }
}
