// Stand-in for the Tencent IM SDK (not served as Java; not Tencent's code): an IM user's public
// profile (id, nickname, avatar) as the in-process IM passes it to message listeners.
package com.tencent.imsdk.v2;

public class V2TIMUserInfo {
    String userID;
    String nickname;
    String faceUrl;

    public String getUserID() {
        return userID;
    }

    public String getNickname() {
        return nickname;
    }

    public String getFaceUrl() {
        return faceUrl;
    }
}
