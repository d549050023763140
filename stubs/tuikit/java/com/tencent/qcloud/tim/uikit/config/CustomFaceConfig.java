// Stand-in for the Tencent chat UI kit (not Tencent's code): custom emoji settings; the stand-in
// chat has no emoji panel, so it holds none.
package com.tencent.qcloud.tim.uikit.config;

public class CustomFaceConfig {
}
