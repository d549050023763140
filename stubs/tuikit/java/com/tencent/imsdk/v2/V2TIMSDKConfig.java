// Stand-in for the Tencent IM SDK (not served as Java; not Tencent's code): the SDK settings object
// handed to TUIKit.init. The in-process IM needs no settings, so it holds none.
package com.tencent.imsdk.v2;

public class V2TIMSDKConfig {
}
