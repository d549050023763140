/*
 * Receives WeChat's callback after a payment. handleIntent routes it to onReq or onResp, and each
 * of these stores at most the pay result and then closes the activity.
 */
package com.elrivia.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.blankj.utilcode.util.SPUtils
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat calls back here after a payment. The result code ("0" paid, "-1" failed, "-2"
 * cancelled) is saved as "payStatus", which DoctorInfoActivity reads when it resumes.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        // An intent that WeChat does not handle closes the activity at once.
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaced so that getIntent returns the newest callback intent.
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // Only payment responses are stored; any other response type, or null, just closes.
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            SPUtils.getInstance().put("payStatus", resp.errCode.toString())
        }
        finish()
    }
}
