/*
 * Collects a phone number, asks the server to send a verification code to it, and on a "200"
 * response opens BindCodeActivity with that phone under "phone". The string this screen received
 * under its own class name is kept in results by initView and passed on unchanged under
 * BindCodeActivity's class name, so initView must run before a response arrives. Any other
 * response code only shows the server message.
 */
package com.elrivia.app.main

import android.content.Intent
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R
import kotlinx.android.synthetic.main.activity_bind_phone.*

/**
 * 绑定手机页面
 *
 */
class BindPhoneActivity: BaseActivity() {
    // Filled in initView from the launching intent; a missing extra gives null, which fails this
    // non-null assignment.
    lateinit var results: String
    override fun layoutId(): Int = R.layout.activity_bind_phone

    override fun initView() {
        btbv.setBarTitle("绑定手机号").backImg.clickWithTrigger { AppManager.getAppManager().finishActivity(this) }
        results = intent.getStringExtra(javaClass.name)
    }

    override fun onClickListener() {
        super.onClickListener()
        tvNext.clickWithTrigger(500) {
            // Only emptiness is checked; the format of the number is left to the server.
            if(etPhone.text.toString().isEmpty()){
                ToastUtils.showShort("请输入手机号")
                return@clickWithTrigger
            }
            sendCode()
        }
    }

    private fun sendCode() {
        val observable = RetrofitUtils.getInstance().sendCode(etPhone.text.toString())
        HttpUtils.initUtils().method(
            observable = observable,
            callback = object : ResultCallBack<HttpReslut<Any>>() {
                override fun returnBody(result: HttpReslut<Any>) {
                    // The code is compared as a string, so only the exact text "200" counts as
                    // success.
                    if("200" == result.code){
                        ToastUtils.showShort(result.msg)
                        val intent = Intent(this@BindPhoneActivity, BindCodeActivity::class.java)
                        intent.putExtra(BindCodeActivity::class.java.name, results)
                        intent.putExtra("phone", etPhone.text.toString())
                        startActivity(intent)
                    }else{
                        ToastUtils.showShort(result.msg)
                    }
                }
            }
        )
    }

}
