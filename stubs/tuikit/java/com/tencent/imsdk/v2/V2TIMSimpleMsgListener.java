// Stand-in for the Tencent IM SDK (not served as Java; not Tencent's code): listener for C2C messages
// that reach the user who was logged in when it was added (V2TIMManager.addSimpleMsgListener).
package com.tencent.imsdk.v2;

public abstract class V2TIMSimpleMsgListener {
    public void onRecvC2CTextMessage(String msgID, V2TIMUserInfo sender, String text) {
    }

    public void onRecvC2CCustomMessage(String msgID, V2TIMUserInfo sender, byte[] customData) {
    }
}
