/*
 * Loads the user agreement from the server when the screen opens and shows it in tvContent,
 * rendered from HTML markup. The back icon in the title bar closes the screen through AppManager.
 */
package com.elrivia.app.mine

import android.text.Html
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R
import kotlinx.android.synthetic.main.activity_ys.*

class YHXYActivity : BaseActivity() {
    override fun layoutId(): Int = R.layout.activity_ys

    override fun initView() {
        btbv.setBarTitle("用户协议")
            .backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(this@YHXYActivity)
        }
        initData()
    }

    private fun initData() {
        HttpUtils.initUtils().method(RetrofitUtils.getInstance().UserAgreement(), object : ResultCallBack<HttpReslut<String>>() {
            override fun returnBody(result: HttpReslut<String>) {
                if (result.code == "200") {
                    if (!result.data.isNullOrEmpty()) {
                        // Html.fromHtml turns the markup in the returned string into styled text.
                        // Null or empty data leaves the view unchanged.
                        tvContent.text = Html.fromHtml(result.data)
                    }
                } else {
                    // Any code other than "200" shows the server's msg as a toast.
                    ToastUtils.showShort(result.msg)
                }
            }
        }, true)
    }
}
