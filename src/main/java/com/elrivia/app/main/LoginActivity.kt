/*
 * Runs the login screen, with three ways in: a phone number plus SMS code, an account plus
 * password (chosen with tvDoctor), or WeChat authorization. The phone and password paths go
 * through login(). The WeChat path goes from ivWX to onEvent, then wxUserInfo, then isBindWX. Each
 * path saves the server's Login fields in SPUtils and routes on identity. Identity "3" opens
 * ChannelActivity directly. Other identities pass through loginIM and then loginInfo, or go to
 * BindPhoneActivity when WeChat is unbound. loginState and isSelected are shared by the click
 * handlers. EventBus registration from initView must last until onDestroy so onEvent can receive
 * the WeChat response.
 */
package com.elrivia.app.main

import android.content.Intent
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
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
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R
import com.elrivia.app.channel.ChannelActivity
import com.elrivia.app.doctor.DoctorActivity
import com.elrivia.app.mine.YHXYActivity
import com.elrivia.app.mine.YSActivity
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.qcloud.tim.uikit.TUIKit
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 登录
 * **/
class LoginActivity : BaseActivity() {

    /**
     * Tracks the cbXY checkbox; login is refused while it is false.
     */
    private var isSelected = false
    /**
     * Starts true, so the screen is in code mode until tvDoctor flips it; login() reads it to pick
     * the endpoint overload.
     */
    private var loginState = true      //true:验证码登录  false:密码登录

    override fun layoutId(): Int {
        return R.layout.activity_login
    }


    override fun initView() {
        // Needed before ivWX is tapped, or the SendAuth.Resp never reaches onEvent.
        EventBus.getDefault().register(this)
        // Wipes every stored preference, including any earlier token and identity, each time this
        // screen is built, so later reads see only values written by this login.
        SPUtils.getInstance().clear(true)
        tvTitle.text = "您好，\n欢迎来到康禾！"
    }

    override fun onClickListener()  {
        super.onClickListener()
        tvYSZC.clickWithTrigger {
            startActivity(YSActivity::class.java)
        }

        tvYHXY.clickWithTrigger {
            startActivity(YHXYActivity::class.java)
        }

        // Checks run in order: phone, then code or password, then agreement. With a phone entered,
        // an empty second field and the box unticked, only the code or password prompt is shown.
        tvLogin.clickWithTrigger(500) {
            when {
                etAccount.text.toString().isEmpty() -> {
                    ToastUtils.showShort("请输入手机号")
                    return@clickWithTrigger
                }
                etPwd.text.toString().isEmpty() -> {
                    // The prompt matches the current mode, so in password mode an empty field asks
                    // for the password.
                    if (loginState) ToastUtils.showShort("请输入验证码")
                    else ToastUtils.showShort("请输入密码")
                    return@clickWithTrigger
                }
                !isSelected -> {
                    ToastUtils.showShort("请勾选用户服务协议")
                    return@clickWithTrigger
                }
                else -> {
                    login()
                }
            }
        }

        // Switches to password mode. Clearing etPwd keeps a typed code from being sent as a
        // password, and the transformation method masks the input.
        tvDoctor.clickWithTrigger {
            tvState.visibility = View.INVISIBLE
            etPwd.hint = "请输入密码"
            etAccount.hint = "请输入账号"
            etPwd.setText("")
            etPwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            etPwd.transformationMethod = PasswordTransformationMethod.getInstance()
            tvDoctor.visibility = View.INVISIBLE
            tvUser.visibility = View.VISIBLE
            loginState = false
        }

        // Restores code mode and numeric input, and shows tvState again so a code can be
        // requested.
        tvUser.clickWithTrigger {
            tvState.visibility = View.VISIBLE
            etPwd.hint = "请输入验证码"
            etPwd.setText("")
            etPwd.inputType = InputType.TYPE_CLASS_NUMBER
            etAccount.hint = "请输入手机号"
            tvDoctor.visibility = View.VISIBLE
            tvUser.visibility = View.INVISIBLE
            loginState = true
        }

        // Sending a code needs only a phone number; the agreement box is not checked here.
        tvState.clickWithTrigger {
            if (etAccount.text.toString().isEmpty()) {
                ToastUtils.showShort("请输入手机号")
                return@clickWithTrigger
            }
            sendCode()
        }

        cbXY.setOnCheckedChangeListener { buttonView, isChecked ->
            isSelected = isChecked
        }

        //微信登录
        ivWX.clickWithTrigger {
            // The "snsapi_userinfo" scope is what later allows the sns/userinfo call in
            // wxUserInfo.
            val api = WXAPIFactory.createWXAPI(this@LoginActivity, "YOUR_WX_APP_ID", false)
            api.registerApp("YOUR_WX_APP_ID")

            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = "wechat_sdk_demo_test"
            api.sendReq(req)
        }

    }

    //登录
    private fun login() {
        // The two-argument call is used in code mode; the extra false argument selects the
        // password request.
        var observable : Observable<HttpReslut<Login>>
        if (loginState){
            observable = RetrofitUtils.getInstance().login(etAccount.text.toString(), etPwd.text.toString())
        } else {
            observable = RetrofitUtils.getInstance().login(etAccount.text.toString(), etPwd.text.toString(),false)
        }
        HttpUtils.initUtils().method(observable, object : ResultCallBack<HttpReslut<Login>>() {
            override fun returnBody(t: HttpReslut<Login>) {
                // The code is compared as a string; any other value shows the server's msg.
                if ("200" == t.code) {
                    // A 200 reply with null data ends silently, with nothing stored and no
                    // navigation.
                    val  bean = t.data ?: return
                    SPUtils.getInstance().put("token", bean.token)
                    SPUtils.getInstance().put("userId", bean.userId)
                    SPUtils.getInstance().put("phone", bean.phone)
                    SPUtils.getInstance().put("agentId", bean.agentId)
                    SPUtils.getInstance().put("identity", t.data.identity) //1用户  2医生  3渠道商
                    // Channel users ("3") skip IM entirely; everyone else has IM credentials
                    // stored before loginIM runs.
                    if ("3" == t.data.identity){
                        startActivity(ChannelActivity::class.java)
                        AppManager.getAppManager().finishActivity(this@LoginActivity)
                    } else {
                        SPUtils.getInstance().put("imAccount", bean.imCommunicationAccount)
                        SPUtils.getInstance().put("imUsersig", bean.usersig)
                        loginIM(bean)       //登录IM
                    }
                } else {
                    ToastUtils.showShort(t.msg)
                }
            }
        })
    }

    private fun sendCode() {    //发送验证码
        val httpUtils = HttpUtils.initUtils()
        val observable = RetrofitUtils.getInstance().sendCode(etAccount.text.toString())
        httpUtils.method(observable, object : ResultCallBack<HttpReslut<Any>>() {
            override fun returnBody(t: HttpReslut<Any>) {
                if ("200" == t.code) {
                    ToastUtils.showShort(t.msg)
                    // The 60/1 countdown on tvState starts only after the server accepts the send.
                    val countDown = CountDownUtil(tvState, 60, 1)
                    countDown.start()
                } else {
                    ToastUtils.showShort(t.msg)
                }
            }
        })
    }

    /**
     * MAIN delivers on the UI thread; resp.code is the one-time WeChat code exchanged in the URL
     * below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(resp: SendAuth.Resp) {
        val code = resp.code
        val httpUtils = HttpUtils.initUtils()
        val observable = RetrofitUtils.getInstance().accessToken("https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code=$code&grant_type=authorization_code")
        httpUtils.method(observable, object : ResultCallBack<HttpReslut<Any>>() {
            override fun returnBody(t: HttpReslut<Any>) {
                // The token and openid are read from the exchange reply and fed into the profile
                // request.
                val access_token = t.access_token
                val openid = t.openid
                wxUserInfo(access_token, openid)
            }
        },true,false)
    }

    //是否微信绑定
    private fun isBindWX(results:HttpReslut<Any>) {
        val httpUtils = HttpUtils.initUtils()
        val observable = RetrofitUtils.getInstance().isBindWX(results.openid, results.unionid)
        httpUtils.method(observable, object : ResultCallBack<HttpReslut<Login>>() {
            override fun returnBody(t: HttpReslut<Login>) {
                dismissLoading()
                if ("200" == t.code) {
                    SPUtils.getInstance().put("token", t.data.token)
                    SPUtils.getInstance().put("identity", t.data.identity) //1用户 2医生
                    SPUtils.getInstance().put("userId", t.data.userId)
                    SPUtils.getInstance().put("phone", t.data.phone)
                    SPUtils.getInstance().put("agentId", t.data.agentId)
                    // Routes like login(), but only "2" goes through loginIM. Other identities
                    // with type "1" call loginInfo directly, without a TUIKit login, and store IM
                    // values afterwards.
                    if ("3" == t.data.identity ){
                        startActivity(ChannelActivity::class.java)
                        AppManager.getAppManager().finishActivity(this@LoginActivity)
                    } else if ("2" == t.data.identity ){
                        SPUtils.getInstance().put("imAccount", t.data.imCommunicationAccount)
                        SPUtils.getInstance().put("imUsersig", t.data.usersig)
                        loginIM(t.data)
                    } else{
                        if ("1" == t.data.type){
                            loginInfo(t.data)
                            SPUtils.getInstance().put("imAccount", t.data.imCommunicationAccount)
                            SPUtils.getInstance().put("imUsersig", t.data.usersig)
                        } else {
                            // Unbound accounts go to BindPhoneActivity with a JSON map of the
                            // WeChat profile, keyed by that class's name, e.g.
                            // {"type":"1","openid":…,"nickname":…}.
                            val map:HashMap<String, String> = HashMap<String, String>()
                            if (loginState) {
                                map["type"] = "1"
                            } else {
                                map["type"] = "1"
                            }
                            map["openid"] = results.openid
                            map["unionid"] = results.unionid
                            map["headimgurl"] = results.headimgurl
                            map["nickname"] = results.nickname
                            map["sex"] = results.sex
                            val json :String= Gson().toJson(map)
                            val intent = Intent(this@LoginActivity, BindPhoneActivity::class.java)
                            intent.putExtra(BindPhoneActivity::class.java.name,json)
                            startActivity(intent)
                        }
                    }
                } else {
                    ToastUtils.showShort(t.msg)
                }
            }
        },false)
    }

    //获取微信用户信息
    private fun wxUserInfo(access_token: String, openid: String) {
        val httpUtils = HttpUtils.initUtils()
        // The whole reply is handed on, since isBindWX reads openid, unionid, headimgurl, nickname
        // and sex from it.
        val observable = RetrofitUtils.getInstance().accessToken("https://api.weixin.qq.com/sns/userinfo?access_token=$access_token&openid=$openid")
        httpUtils.method(observable, object : ResultCallBack<HttpReslut<Any>>() {
            override fun returnBody(t: HttpReslut<Any>) {
                isBindWX(t)
            }
        },false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The guard avoids unregistering when initView never ran.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    //登录IM
    private fun loginIM(login: Login) {
        // Uses the IM account and usersig from the Login reply. Only success continues to
        // loginInfo, and a failure leaves the user on this screen.
        TUIKit.login(login.imCommunicationAccount, login.usersig, object : IUIKitCallBack {
            override fun onError(module: String, code: Int, desc: String) {
                dismissLoading()
                // The toast is posted to the UI thread because it is shown from the IM callback.
                runOnUiThread {
                    ToastUtils.showShort("登录失败, errCode = $code, errInfo = $desc")
                }
            }

            override fun onSuccess(data: Any?) {
                loginInfo(login)
            }
        })
    }

    /**
     * Saves the IM signature and account under a second pair of keys. Identity "1" then opens
     * MainActivity, any other value opens DoctorActivity, and this screen is closed.
     */
    private fun loginInfo(login: Login) {
        SPUtils.getInstance().put("usersig", login.usersig)
        SPUtils.getInstance().put("imUserId", login.imCommunicationAccount)
        if ("1" == login.identity) startActivity(MainActivity::class.java)
        else startActivity(DoctorActivity::class.java)
        AppManager.getAppManager().finishActivity(this)
    }

}
