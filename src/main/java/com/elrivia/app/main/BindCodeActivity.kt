/*
 * Runs the phone-verification step of a weixin-based sign-up: it shows the masked phone number,
 * takes a six-character code and sends it to the server together with account fields from the
 * intent. initView reads the two intent extras into result and phone and wires the code input, and
 * onClickListener wires the confirm and resend buttons. On a "200" reply, submit stores the
 * session values in SPUtils. It then either opens ChannelActivity directly or goes through loginIM
 * and loginInfo to pick the next screen. Every successful path finishes this activity through
 * AppManager.
 */
package com.elrivia.app.main

import android.widget.EditText
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.Login
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.utils.CountDownUtil
import com.caltezo.utils.Klog
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.BackTitleBarView
import com.caltezo.view.MyTextWatcher
import com.elrivia.app.R
import com.elrivia.app.channel.ChannelActivity
import com.elrivia.app.doctor.DoctorActivity
import com.google.gson.Gson
import com.tencent.qcloud.tim.uikit.TUIKit
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack

class BindCodeActivity : BaseActivity() {
    /**
     * JSON text from the intent extra keyed by this class's name; submit parses it as HttpReslut
     * to get openid, unionid, nickname, headimgurl and type.
     */
    lateinit var result: String
    /**
     * Raw phone number from the "phone" extra; it is used unmasked in the request body and in
     * sendCode.
     */
    lateinit var phone: String

    override fun initView() {
        //设置标题
        findViewById<BackTitleBarView>(R.id.btbv).setBarTitle("验证手机号")
            .backImg.clickWithTrigger {
                AppManager.getAppManager().finishActivity(this)
            }
        // The countdown starts on tvCode as soon as the screen opens, with the same arguments (60,
        // 1) that sendCode uses after a resend.
        CountDownUtil(findViewById<TextView>(R.id.tvCode), 60, 1).start()
        result = intent.getStringExtra(javaClass.name)
        phone = intent.getStringExtra("phone")
        findViewById<TextView>(R.id.tvPhone).text =
            "+86 " + phone.replace(Regex("(\\d{3})\\d{4}(\\d{4})"), "$1****$2")
        findViewById<EditText>(R.id.etCode).addTextChangedListener(object :
            MyTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                // Confirm is enabled only at exactly six characters; any other length, including
                // empty, disables it and swaps back to the grey background.
                if (s == null || s.isNullOrEmpty() || s.length != 6) {
                    findViewById<TextView>(R.id.tvConfirm).isEnabled = false
                    findViewById<TextView>(R.id.tvConfirm)
                        .setBackgroundResource(R.drawable.shape_c6c6c6_30_bg)
                } else {
                    findViewById<TextView>(R.id.tvConfirm).isEnabled = true
                    findViewById<TextView>(R.id.tvConfirm)
                        .setBackgroundResource(R.drawable.shape_299eff_30_bg)
                }
                // Each of the six boxes mirrors one typed character as "*" without showing the
                // digit: length 3 gives boxes 1–3 "*" and boxes 4–6 blank. Length 0 or more than
                // six falls to else and blanks all six.
                when (s?.length) {
                    1 -> {
                        findViewById<TextView>(R.id.tvCode1).text = "*"
                        findViewById<TextView>(R.id.tvCode2).text = ""
                        findViewById<TextView>(R.id.tvCode3).text = ""
                        findViewById<TextView>(R.id.tvCode4).text = ""
                        findViewById<TextView>(R.id.tvCode5).text = ""
                        findViewById<TextView>(R.id.tvCode6).text = ""
                    }
                    2 -> {
                        findViewById<TextView>(R.id.tvCode1).text = "*"
                        findViewById<TextView>(R.id.tvCode2).text = "*"
                        findViewById<TextView>(R.id.tvCode3).text = ""
                        findViewById<TextView>(R.id.tvCode4).text = ""
                        findViewById<TextView>(R.id.tvCode5).text = ""
                        findViewById<TextView>(R.id.tvCode6).text = ""
                    }
                    3 -> {
                        findViewById<TextView>(R.id.tvCode1).text = "*"
                        findViewById<TextView>(R.id.tvCode2).text = "*"
                        findViewById<TextView>(R.id.tvCode3).text = "*"
                        findViewById<TextView>(R.id.tvCode4).text = ""
                        findViewById<TextView>(R.id.tvCode5).text = ""
                        findViewById<TextView>(R.id.tvCode6).text = ""
                    }
                    4 -> {
                        findViewById<TextView>(R.id.tvCode1).text = "*"
                        findViewById<TextView>(R.id.tvCode2).text = "*"
                        findViewById<TextView>(R.id.tvCode3).text = "*"
                        findViewById<TextView>(R.id.tvCode4).text = "*"
                        findViewById<TextView>(R.id.tvCode5).text = ""
                        findViewById<TextView>(R.id.tvCode6).text = ""
                    }
                    5 -> {
                        findViewById<TextView>(R.id.tvCode1).text = "*"
                        findViewById<TextView>(R.id.tvCode2).text = "*"
                        findViewById<TextView>(R.id.tvCode3).text = "*"
                        findViewById<TextView>(R.id.tvCode4).text = "*"
                        findViewById<TextView>(R.id.tvCode5).text = "*"
                        findViewById<TextView>(R.id.tvCode6).text = ""
                    }
                    6 -> {
                        findViewById<TextView>(R.id.tvCode1).text = "*"
                        findViewById<TextView>(R.id.tvCode2).text = "*"
                        findViewById<TextView>(R.id.tvCode3).text = "*"
                        findViewById<TextView>(R.id.tvCode4).text = "*"
                        findViewById<TextView>(R.id.tvCode5).text = "*"
                        findViewById<TextView>(R.id.tvCode6).text = "*"
                    }
                    else -> {
                        findViewById<TextView>(R.id.tvCode1).text = ""
                        findViewById<TextView>(R.id.tvCode2).text = ""
                        findViewById<TextView>(R.id.tvCode3).text = ""
                        findViewById<TextView>(R.id.tvCode4).text = ""
                        findViewById<TextView>(R.id.tvCode5).text = ""
                        findViewById<TextView>(R.id.tvCode6).text = ""
                    }
                }
            }
        })
    }

    override fun onClickListener() {
        super.onClickListener()
        // The 500 passed to clickWithTrigger is a trigger interval for this button; the resend
        // button on tvCode uses the default.
        findViewById<TextView>(R.id.tvConfirm).clickWithTrigger(500) {
            ToastUtils.showShort(findViewById<EditText>(R.id.etCode).text.toString())
            // This is a second guard, since tvConfirm is normally enabled only once six characters
            // are typed.
            if (findViewById<EditText>(R.id.etCode).text.isNullOrEmpty()) {
                ToastUtils.showShort("请输入验证码")
                return@clickWithTrigger
            }
            submit()
        }
        // Resending does not check whether the running countdown has ended; sendCode starts a new
        // countdown only when the server answers "200".
        findViewById<TextView>(R.id.tvCode).clickWithTrigger {
            sendCode()
        }

    }

    private fun submit() {
        val gson = Gson()
        // Gson maps the intent JSON onto the untyped HttpReslut; fields missing from the JSON stay
        // null and are sent as null in the body.
        val httpReslut = gson.fromJson(result, HttpReslut::class.java)
        //requestBody封装
        val hashMap: HashMap<String, Any?> = HashMap()
        hashMap["openid"] = httpReslut.openid
        hashMap["unionid"] = httpReslut.unionid
        hashMap["weixinName"] = httpReslut.nickname
        // The same nickname fills weixinName, userName and name.
        hashMap["userName"] = httpReslut.nickname
        hashMap["name"] = httpReslut.nickname
        hashMap["weixinHeadportrait"] = httpReslut.headimgurl
        hashMap["phone"] = phone
        hashMap["type"] = httpReslut.type
        hashMap["verificationCode"] = findViewById<EditText>(R.id.etCode).text.toString()

        // The request is built with weixinPhone, and HttpUtils runs it; only returnBody is
        // overridden, so nothing here handles a failed call.
        val requestLogin = RetrofitUtils.getInstance().weixinPhone(hashMap)
        HttpUtils.initUtils().method(
            requestLogin,
            object : ResultCallBack<HttpReslut<Login>>() {
                override fun returnBody(result: HttpReslut<Login>) {
                    dismissLoading()
                    // The code is compared as the string "200". Any other code only shows
                    // result.msg and leaves the screen open for another try.
                    if ("200" == result.code) {
                        val login = result.data
                        // These values go into the default SPUtils store before any navigation, so
                        // later screens can read token, userId, phone, agentId and identity.
                        SPUtils.getInstance().put("token", login.token)
                        SPUtils.getInstance().put("userId", login.userId)
                        SPUtils.getInstance().put("phone", login.phone)
                        SPUtils.getInstance().put("agentId", login.agentId)
                        SPUtils.getInstance().put("identity", result.data.identity)

                        // When identity is "3", the app skips the IM login and does not store
                        // imAccount or imUsersig.
                        if ("3" == result.data.identity) {
                            startActivity(ChannelActivity::class.java)
                            AppManager.getAppManager().finishActivity(this@BindCodeActivity)
                        } else {
                            // The IM account and signature are saved first and then passed to
                            // loginIM through the same Login object.
                            SPUtils.getInstance()
                                .put("imAccount", result.data.imCommunicationAccount)
                            SPUtils.getInstance().put("imUsersig", result.data.usersig)
                            loginIM(login)
                        }
                    } else {
                        ToastUtils.showShort(result.msg)
                    }
                }
            },
            false,
            false
        )
    }

    private fun loginIM(login: Login) {
        // TUIKit.login uses the account and signature from the server reply; only onSuccess leads
        // to navigation.
        TUIKit.login(login.imCommunicationAccount, login.usersig, object : IUIKitCallBack {
            override fun onError(module: String, code: Int, desc: String) {
                // The error toast is posted with runOnUiThread. The activity is not finished, so
                // the user stays here and can confirm again.
                runOnUiThread {
                    Klog.d("登录失败, errCode = $code, errInfo = $desc")
                    ToastUtils.showShort("登录失败, errCode = $code, errInfo = $desc")
                }
            }

            override fun onSuccess(data: Any?) {
                //连接成功
                loginInfo(login)
            }
        })
    }

    private fun loginInfo(login: Login) {
        // When identity is "1", MainActivity opens; any other value reaching this point, including
        // null, opens DoctorActivity.
        if ("1" == login.identity) {
            startActivity(MainActivity::class.java)

        } else {
            startActivity(DoctorActivity::class.java)
        }
        // This activity is finished after either start, so Back does not return to the code
        // screen.
        AppManager.getAppManager().finishActivity(this@BindCodeActivity)
    }

    private fun sendCode() {
        val observable = RetrofitUtils.getInstance().sendCode(phone)

        HttpUtils.initUtils().method(observable, object : ResultCallBack<HttpReslut<Any>>() {
            override fun returnBody(result: HttpReslut<Any>) {
                // Both branches show the server's message, but only a "200" reply restarts the
                // tvCode countdown with a new CountDownUtil.
                if ("200" == result.code) {
                    ToastUtils.showShort(result.msg)
                    CountDownUtil(findViewById<TextView>(R.id.tvCode), 60, 1).start()
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }
        })
    }

    /**
     * Layout resource that BaseActivity builds this screen from.
     */
    override fun layoutId(): Int {
        return R.layout.activity_bind_code
    }

}
