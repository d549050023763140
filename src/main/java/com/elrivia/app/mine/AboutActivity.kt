/*
 * Shows an about screen: the title bar's back image closes the activity through the app manager,
 * and one about request fills three text views from the response. If the response code is anything
 * other than "200", only its message is shown, as a short toast.
 */
package com.elrivia.app.mine

import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.About
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BaseActivity() {
    override fun layoutId(): Int {
        return R.layout.activity_about
    }

    override fun initView() {
        btbv.setBarTitle("关于我们").backImg.clickWithTrigger { AppManager.getAppManager().finishActivity(this) }
        initData()
    }

    private fun initData() {
        var call = RetrofitUtils.getInstance().aboutMy()
        HttpUtils.initUtils().method(call, object : ResultCallBack<HttpReslut<About>>() {
            override fun returnBody(bean: HttpReslut<About>) {
                // Putting the literal first means a null code counts as failure instead of
                // throwing.
                if ("200" == bean.code) {
                    val data = bean.data
                    tvLandline.text = "座机 ${data.landline}"
                    tvTel.text = "电话 ${data.telephone}"
                    tvContent.text = data.synopsis.toString()
                } else {
                    ToastUtils.showShort(bean.msg)
                }
            }
        })
    }
}
