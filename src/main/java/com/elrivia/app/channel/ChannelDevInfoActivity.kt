/*
 * Shows the details of one device picked in ChannelActivity, identified by the "id" extra.
 * initView wires the back button, then requests the details for that id. On code "200" it fills
 * four text views, and any null field shows as empty text; any other code shows the server's
 * message as a toast.
 */
package com.elrivia.app.channel

import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.ChannelDevice
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.BackTitleBarView
import com.elrivia.app.R

class ChannelDevInfoActivity : BaseActivity() {
    override fun layoutId(): Int {
        return R.layout.activity_channel_dev_info
    }
    override fun initView() {
        findViewById<BackTitleBarView>(R.id.btbv).setBarTitle("设备详情").backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(
                this@ChannelDevInfoActivity
            )
        }
        var id = intent.getStringExtra("id")
        // The id extra must be present, since !! throws when it is missing.
        initData(id!!)
    }

    private fun initData(id: String) {
        val httpUtils = HttpUtils.initUtils()
        val tysb = RetrofitUtils.getInstance().tysbInfo(id)
        httpUtils.method(tysb, object : ResultCallBack<HttpReslut<ChannelDevice>>() {
            override fun returnBody(reslut: HttpReslut<ChannelDevice>) {
                val success =
                    "200" == reslut.code
                if (success) {
                    val data = reslut.data
                    findViewById<TextView>(R.id.tvDevName).text = data.equitmentName?:""
                    findViewById<TextView>(R.id.tvNum).text = data.machineId?:""
                    findViewById<TextView>(R.id.tvHospital).text = data.equimentHospitalName?:""
                    findViewById<TextView>(R.id.tvAZAddress).text = data.address?:""
                } else {
                    ToastUtils.showShort(reslut.msg)
                }
            }
        }, true)
    }

}
