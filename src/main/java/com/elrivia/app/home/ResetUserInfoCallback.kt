/*
 * Callback for an IM user-profile update that logs on success and ignores errors.
 */
package com.elrivia.app.home

import com.caltezo.utils.Klog
import com.tencent.imsdk.v2.V2TIMCallback

/**
 * 更新用户信息回调
 */
class ResetUserInfoCallback : V2TIMCallback {

    override fun onError(code: Int, desc: String?) {

    }

    override fun onSuccess() {
        Klog.d("设置头像成功")
    }
}
