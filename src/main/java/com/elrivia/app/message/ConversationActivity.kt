package com.elrivia.app.message

import android.content.Intent
import com.blankj.utilcode.util.SPUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import kotlinx.android.synthetic.main.activity_conversation.*

/**
 * 我的咨询: the user's IM conversations with doctors; a tap opens ChatActivity for that doctor.
 */
class ConversationActivity : BaseActivity() {

    override fun layoutId() = R.layout.activity_conversation

    override fun initView() {
        btbv.setBarTitle("我的咨询").backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(this)
        }
        clConversation.conversationList.setOnItemClickListener { conversation ->
            val info = ChatInfo()
            info.chatName = conversation.title
            info.type = V2TIMConversation.V2TIM_C2C
            info.id = conversation.id
            info.userIMId = SPUtils.getInstance().getString("imAccount")
            info.doctorIMId = conversation.id
            // The consultation counts as open until the end notice (a custom message) is the last one.
            info.isStop = "[自定义消息]" != conversation.lastMessage.extra.toString()
            SPUtils.getInstance().put("isStop", info.isStop)
            val intent = Intent(this, ChatActivity::class.java)
            intent.putExtra("chart", info)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every return, so unread counts and last messages are current.
        clConversation.initDefault()
    }
}
