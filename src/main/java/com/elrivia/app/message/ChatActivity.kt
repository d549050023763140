/*
 * Shows a one-to-one consultation chat on the Tencent IM chat layout and lets either side end it.
 * The ChatInfo passed in the "chart" extra sets the title, whether the input row shows, and both
 * IM ids. Ending goes through stop(): a server call, then a custom marker message to the peer. The
 * peer's listener compares the payload with the same marker and shows a closing dialog. The
 * listener is added in initView and must be removed in onDestroy.
 */
package com.elrivia.app.message

import android.view.View
import android.view.ViewGroup
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.dialog.StopCenterView
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.utils.DialogUtils
import com.caltezo.utils.clickWithTrigger
import com.caltezo.utils.PhotoUtils
import com.elrivia.app.R
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener
import com.tencent.imsdk.v2.V2TIMUserInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import com.tencent.qcloud.tim.uikit.modules.chat.layout.input.InputLayout
import kotlinx.android.synthetic.main.activity_chat.*
import java.lang.ref.WeakReference

class ChatActivity : BaseActivity() {
    private lateinit var chatInfo: ChatInfo
    private lateinit var inputLayout: InputLayout;
    private var msgListener: V2TIMSimpleMsgListener? = null
    override fun layoutId()= R.layout.activity_chat

    override fun initView() {
        clChat.initDefault()
        inputLayout = clChat.inputLayout
        clChat.titleBar.visibility = View.GONE;
        // The cast throws if the extra is missing or is not a ChatInfo, and every later step reads
        // chatInfo.
        chatInfo = intent.getSerializableExtra("chart") as ChatInfo
        clChat.setChatInfo(chatInfo)
        // When isStop is true, the input row is shown, and it holds the stop control wired in
        // onClickListener; when false, the row is hidden.
        if (chatInfo.isStop) inputLayout.llInputLayout.visibility = View.VISIBLE
        else inputLayout.llInputLayout.visibility = View.GONE;

        (clChat.titleBar.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            PhotoUtils.getStatusBarHeight(WeakReference(this))

        clChat.titleBar.rightIcon.visibility=View.INVISIBLE;
        btbv.setBarTitle(chatInfo.chatName).backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(this)
        }

        msgListener = object : V2TIMSimpleMsgListener() {
            override fun onRecvC2CCustomMessage(
                msgID: String?,
                sender: V2TIMUserInfo?,
                customData: ByteArray
            ) {
                super.onRecvC2CCustomMessage(msgID, sender, customData)
                val message=String(customData)
                // Only a custom message whose UTF-8 text equals the marker sent by stop() goes on;
                // any other payload returns here.
                if ("结束已咨询"!=message)return;
                // The dialog wording depends on the same stored identity value that stop() reads
                // to choose its side.
                val text= if ("1" == SPUtils.getInstance().getString("identity")) {
                    "您的咨询已经结束咨询，请重新咨询"
                } else {
                    "用户已结束咨询，谢谢！"
                }
                DialogUtils.initDialog(this@ChatActivity).builder(text)
                    .btBackground(R.drawable.shape_login_bt_bg, R.color.white)
                    .btColor("#ffffff", "#ffffff")
                    .showDialog("确定", OnConfirmListener {
                        AppManager.getAppManager().finishActivity()
                    }, true)
            }
        }
        V2TIMManager.getInstance().addSimpleMsgListener(msgListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listener here stops the IM manager from keeping and calling into a finished
        // activity.
        V2TIMManager.getInstance().removeSimpleMsgListener(msgListener)
    }

    override fun onClickListener() {
        super.onClickListener()
        // The stop request is sent only after the user confirms in the StopCenterView popup.
        inputLayout.getTVStop().clickWithTrigger {
            XPopup.Builder(this@ChatActivity)
                .asCustom(StopCenterView(this@ChatActivity, object :
                    StopCenterView.OnYesListener {
                    override fun onYes() {
                        stop()
                    }
                }))
                .show()

        }
    }

    /***
     * 结束咨询
     */
    fun stop() {
        var imId=""
        var type = "1"
        // With identity "1", type becomes "0" and the marker goes to doctorIMId. Any other value,
        // including a missing key, keeps type "1" and targets userIMId.
        if ("1" == SPUtils.getInstance().getString("identity")) {
            type = "0"
            imId=chatInfo.doctorIMId
        }else{
            imId=chatInfo.userIMId
        }
        // Both ids are always sent whichever side ends the chat; only type differs.
        val observable = RetrofitUtils.getInstance().stop(chatInfo.userIMId, chatInfo.doctorIMId, type)
        HttpUtils.initUtils().method(observable, object : ResultCallBack<HttpReslut<Any>>() {
            override fun returnBody(result: HttpReslut<Any>) {
                if ("200" == result.code) {
                    // The marker is encoded as UTF-8, which matches the String(customData)
                    // decoding in the receiving listener.
                    V2TIMManager.getInstance().sendC2CCustomMessage("结束已咨询".toByteArray(), imId,object : V2TIMValueCallback<V2TIMMessage> {
                        override fun onSuccess(msg: V2TIMMessage?) {
                            ToastUtils.showLong("结束咨询")
                        }
                        override fun onError(code: Int, desc: String?) {
                            ToastUtils.showLong("发送失败")
                        }
                    })
                    // The activity closes right after the send starts, without waiting for its
                    // callbacks, so either toast can appear after the chat has closed.
                    AppManager.getAppManager().finishActivity(this@ChatActivity)
                } else {
                    // Any code other than "200" leaves the chat open and shows the server's
                    // message.
                    ToastUtils.showShort(result.msg)
                }
            }
        }, true)
    }
}
