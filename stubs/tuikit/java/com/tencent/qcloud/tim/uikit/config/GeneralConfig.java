// Stand-in for the Tencent chat UI kit (not Tencent's code): general kit settings; the stand-in needs
// none.
package com.tencent.qcloud.tim.uikit.config;

public class GeneralConfig {
}
