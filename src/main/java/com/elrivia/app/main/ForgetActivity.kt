/*
 * Resets a password through a verification code. tvCode asks the server to send a code to the
 * number in etAccount and starts a countdown on tvCode after a "200" reply. tvSubmit checks the
 * fields and then sends the account, the new password and the code through forget. A "200" reply
 * opens LoginActivity and then has AppManager finish all the activities it holds. Any other reply
 * only shows the server message.
 */
package com.elrivia.app.main

import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.utils.CountDownUtil
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R
import kotlinx.android.synthetic.main.activity_forget.*

/**
 * 忘记密码页面
 *
 */
class ForgetActivity : BaseActivity() {
    override fun layoutId(): Int = R.layout.activity_forget

    override fun initView() {
        btbv.setBarTitle("密码管理").backImg.clickWithTrigger { AppManager.getAppManager().finishActivity(this) }
    }

    override fun onClickListener() {
        super.onClickListener()
        // The checks run in this order: account, code, password, confirmation, match. The first
        // that fails shows its message and ends the tap, so the user sees one message per tap.
        tvSubmit.clickWithTrigger(500) {
            if (etAccount.text.toString().isEmpty()){
                ToastUtils.showShort("请输入账号")
                return@clickWithTrigger
            }
            if (etCode.text.toString().isEmpty()){
                ToastUtils.showShort("请输入验证码")
                return@clickWithTrigger
            }
            if (etPwd1.text.toString().isEmpty()){
                ToastUtils.showShort("请输入密码")
                return@clickWithTrigger
            }
            if (etPwd2.text.toString().isEmpty()){
                ToastUtils.showShort("请输入确认密码")
                return@clickWithTrigger
            }
            // The comparison is exact text, with no trimming, so a trailing space makes the two
            // passwords differ.
            if (etPwd1.text.toString() != etPwd2.text.toString()){
                ToastUtils.showShort("密码输入不一致")
                return@clickWithTrigger
            }
            submit()
        }
        tvCode.clickWithTrigger {
            // The same etAccount field serves as the phone number for the code request, so this
            // message asks for a phone number.
            if(etAccount.text.toString().isEmpty()){
                ToastUtils.showShort("请输入手机号")
                return@clickWithTrigger
            }
            sendCode()
        }
    }

    private fun sendCode() {
        val observable = RetrofitUtils.getInstance().sendCode(etAccount.text.toString())
        HttpUtils.initUtils().method(
            observable = observable,
            callback = object : ResultCallBack<HttpReslut<Any>>() {
                override fun returnBody(result: HttpReslut<Any>) {
                    if("200" == result.code){
                        ToastUtils.showShort(result.msg)
                        // The countdown starts only after the server confirms the send; a failed
                        // request leaves tvCode free to tap again.
                        CountDownUtil(tvCode,60,1).start()
                    }else{
                        ToastUtils.showShort(result.msg)
                    }
                }
            }
        )
    }

    private fun submit() {
        // Arguments go in the order account, new password, code; only etPwd1 is sent, since the
        // match check has already run.
        val observable = RetrofitUtils.getInstance().forget(etAccount.text.toString(),etPwd1.text.toString(),etCode.text.toString())
        HttpUtils.initUtils().method(
            observable = observable,
            callback = object : ResultCallBack<HttpReslut<Any>>() {
                override fun returnBody(data: HttpReslut<Any>) {
                    if("200" == data.code){
                        ToastUtils.showShort("修改成功")
                        startActivity(LoginActivity::class.java)
                        // Login is started before AppManager is told to finish all the activities
                        // it holds.
                        AppManager.getAppManager().finishAllActivity()
                    }else{
                        ToastUtils.showShort(data.msg)
                    }
                }
            }
        )
    }

}
