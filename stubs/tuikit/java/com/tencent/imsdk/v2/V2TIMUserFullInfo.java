// Stand-in for the Tencent IM SDK (not served as Java; not Tencent's code): the editable profile
// given to V2TIMManager.setSelfInfo; the nickname then names the user in others' conversation lists.
package com.tencent.imsdk.v2;

public class V2TIMUserFullInfo extends V2TIMUserInfo {
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }
}
