/*
 * Runs the doctor's home screen, which shows profile figures from the server and a list of
 * consultation orders merged with chat data from the Tencent IM UIKit. initView logs into IM if
 * needed, requests the profile and binds the adapter to mData. Each onResume starts a
 * pull-to-refresh, and its listener reloads the conversation layout and then the orders. initOrder
 * refills mData with the server's orders and copies the last message, time and unread count from
 * the conversation whose id matches each order's IM user id. Tapping a row opens ChatActivity with
 * a ChatInfo built from that order.
 */
package com.elrivia.app.doctor

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.caltezo.BaseActivity
import com.caltezo.bean.Doctor
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.CircleImageView
import com.elrivia.app.R
import com.elrivia.app.mine.SettingActivity
import com.elrivia.app.message.ChatActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.qcloud.tim.uikit.TUIKit
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack
import com.tencent.qcloud.tim.uikit.component.UnreadCountTextView
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationLayout

import java.text.SimpleDateFormat
import java.util.Date

/**
 * 医生端
 */
class DoctorActivity : BaseActivity() {

    /**
     * Rows behind the adapter; initOrder clears and refills this same instance rather than
     * assigning a new list, then notifies the adapter.
     */
    private var mData = ArrayList<Doctor>()
    /**
     * Set in initAdapter from initView; initOrder's callback calls notifyDataSetChanged on it,
     * which throws if it has not been assigned yet.
     */
    private lateinit var adapter: MultiLayoutRecyclerAdapter<Doctor>
    override fun layoutId(): Int = R.layout.activity_doctor


    override fun initView() {
        // Only logs in when the IM SDK is not already logged in; a failed login only shows a
        // toast, and the screen still loads.
        if (V2TIMManager.getInstance().loginStatus != V2TIMManager.V2TIM_STATUS_LOGINED) loginIM()
        initData()
        initAdapter()
    }

    override fun onResume() {
        super.onResume()
        // autoRefresh fires the OnRefreshListener registered in onClickListener, so the
        // conversations and orders reload every time the screen resumes.
        findViewById<SmartRefreshLayout>(R.id.srl).autoRefresh()
    }

    private fun initIM() {
        // initOrder reads this layout's conversation adapter list when the order response arrives,
        // so only conversations present at that moment contribute chat details.
        findViewById<ConversationLayout>(R.id.clList).initDefault()
        initOrder()
    }

    override fun onClickListener() {
        super.onClickListener()
        //订单
        findViewById<TextView>(R.id.tvOrder).clickWithTrigger {
            startActivity(DoctorOderActivity::class.java)
        }
        //设置
        findViewById<ImageView>(R.id.ivSetting).clickWithTrigger {
            startActivity(SettingActivity::class.java)
        }
        findViewById<SmartRefreshLayout>(R.id.srl).setOnRefreshListener(object :
            OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                initIM()
                // The indicator closes after a fixed 2000 ms, whether or not the requests have
                // finished.
                refreshLayout.layout.postDelayed({
                    refreshLayout.finishRefresh()
                }, 2000)
            }
        })
    }

    /**
     * 我的信息
     */
    private fun initData() {
        val call =
            RetrofitUtils.getInstance().doctorsInfo(SPUtils.getInstance().getString("userId"))
        val utils = HttpUtils.initUtils()
        utils.method(call, object : ResultCallBack<HttpReslut<Doctor>>() {
            override fun returnBody(result: HttpReslut<Doctor>) {
                // The status code is compared as the string "200"; any other code shows the
                // server's msg instead.
                if ("200" == result.code) {
                    val data = result.data
                    // Null name and income fall back to a placeholder text and "0".
                    findViewById<TextView>(R.id.tvUserType).text = data.doctorName ?: "暂无昵称"
                    findViewById<TextView>(R.id.tvSR).text = data.incomeAmount ?: "0"
                    if (!data.avatar.isNullOrEmpty()) {
                        // A value containing "http" is used as-is; any other value is treated as a
                        // relative path and prefixed with the fixed host.
                        val avatarUrl =
                            if (data.avatar.contains("http")) data.avatar else "https://api.clinic.example/${data.avatar}"
                        Glide.with(this@DoctorActivity).load(avatarUrl)
                            .into(findViewById<CircleImageView>(R.id.civHead))
                    }
                    findViewById<TextView>(R.id.tvFKPrice).text =
                        "待发放金额：" + (data.amountToBeReleased ?: "0")
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }
        }, true)
    }

    private fun initAdapter() {
        adapter = object :
            MultiLayoutRecyclerAdapter<Doctor>(R.layout.item_user, this, mData) {
            override fun onBindBodyView(
                holder: MultiLayoutViewHolder,
                data: Doctor,
                realPosition: Int
            ) {
                // Rows without a userLogo skip the image call entirely.
                if (!data.userLogo.isNullOrEmpty()) {
                    holder.setImageUrl(
                        R.id.civHead,
                        data.userLogo.toString(),
                        R.mipmap.icon_logo
                    )
                }
                holder.setViewText(R.id.tvName, data.userName)
                // Cleared first and then set again below, according to the order type.
                holder.setViewText(R.id.tvMsg,"")
                //状态
                val tvStatus = holder.getView(R.id.tvStatus) as TextView
                // A zero lastMessageTime means no conversation matched in initOrder. In that case
                // type "0" shows endTime and other types show startTime. Otherwise the value is
                // taken as seconds and multiplied by 1000 for Date, so 90 becomes 90000 ms,
                // formatted in the device's default time zone.
                val time = if (data.lastMessageTime == 0L) {
                    //已结束
                    if ("0" == data.type) {
                        data.endTime
                    } else {
                        data.startTime
                    }
                } else {
                    //如果 data.lastMessageTime = 0就说明没有消息记录
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                        Date(
                            data.lastMessageTime * 1000
                        )
                    )
                }
                // Type "0" marks the consultation as ended and replaces the message text; any
                // other type shows the last chat message and the in-progress style.
                if ("0" == data.type) {
                    tvStatus.text = "已结束"
                    holder.setViewText(R.id.tvMsg,"咨询结束")
                    tvStatus.setBackgroundResource(R.drawable.shape_follow_false)
                } else {
                    holder.setViewText(R.id.tvMsg,data.lastMessage)
                    tvStatus.text = "咨询中"
                    tvStatus.setBackgroundResource(R.drawable.shape_0e96ff_lb_bg)
                }
                //时间
                holder.setViewText(R.id.tvTime, time)
                //未读数
                val mUnreadTotal = holder.getView(R.id.conversation_unread) as UnreadCountTextView
                // Zero or below hides the badge; 1 to 99 shows the number; 100 or more shows
                // "99+".
                if (data.unRead > 0) {
                    mUnreadTotal.visibility = View.VISIBLE
                    if (data.unRead > 99) {
                        mUnreadTotal.text = "99+"
                    } else {
                        mUnreadTotal.text = (data.unRead).toString()
                    }
                } else {
                    mUnreadTotal.visibility = View.GONE
                }

                holder.getView<RelativeLayout>(R.id.rlItem).clickWithTrigger {
                    // The ChatInfo goes to ChatActivity under the "chart" key. Its id and userIMId
                    // both hold the patient's IM id, and doctorIMId comes from the stored
                    // imAccount.
                    val intent = Intent(this@DoctorActivity, ChatActivity::class.java)
                    val info = ChatInfo()
                    info.chatName = data.userName
                    info.id = data.userIdIm
                    info.userIMId = data.userIdIm
                    info.doctorIMId = SPUtils.getInstance().getString("imAccount")
                    // Both the stop flag and the stored "isStop" preference are true only when the
                    // type is "1".
                    info.stop = "1" == data.type
                    SPUtils.getInstance().put("isStop","1" == data.type)
                    info.type = 1
                    intent.putExtra("chart", info)
                    startActivity(intent)
                }
            }
        }
        findViewById<RecyclerView>(R.id.rvUserList).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvUserList).adapter = adapter
    }

    /**
     * 订单
     */
    private fun initOrder() {
        // Requests the orders for the stored userId, with an empty second argument.
        val call = RetrofitUtils.getInstance()
            .doctorOrder(SPUtils.getInstance().getString("userId"), "")
        val utils = HttpUtils.initUtils()
        utils.method(call, object : ResultCallBack<HttpReslut<List<Doctor>>>() {
            override fun returnBody(result: HttpReslut<List<Doctor>>) {
                if ("200" == result.code) {
                    // Cleared before the null check, so a null or empty data field leaves the list
                    // empty.
                    mData.clear()
                    result.data?.let {
                        if (!it.isNullOrEmpty()) {
                            mData.addAll(it)
                        }
                    }

                    val conversationList =
                        findViewById<ConversationLayout>(R.id.clList).conversationList.adapter?.list
                    // Each order takes the first conversation whose id equals its userIdIm; orders
                    // with no match keep the values the server sent, including a zero
                    // lastMessageTime.
                    mData.forEach { doctor ->
                        conversationList?.find {
                            it.id == doctor.userIdIm
                        }?.let { conversation ->
                            if ("[自定义消息]" == conversation.lastMessage.extra.toString()) {
                                doctor.lastMessage = "咨询结束"
                            } else {
                                doctor.lastMessage = conversation.lastMessage.extra.toString()
                            }
                            doctor.lastMessageTime = conversation.lastMessageTime
                            doctor.id = conversation.id
                            doctor.conversationId = conversation.conversationId
                            doctor.title = conversation.title
                            doctor.unRead = conversation.unRead
                        }
                    }
                    // Redraws every row, since the merge may change any order.
                    adapter.notifyDataSetChanged()
                } else {
                    ToastUtils.showShort(result.msg)
                }

            }
        }, false)
    }

    private fun loginIM() {
        // The IM account and its signature both come from SharedPreferences through SPUtils.
        val mIMAccount = SPUtils.getInstance().getString("imAccount")
        val mIMPsw = SPUtils.getInstance().getString("imUsersig")
        TUIKit.login(mIMAccount, mIMPsw, object : IUIKitCallBack {
            override fun onError(module: String, errCode: Int, errMsg: String) {

                // dismissLoading is called before the error toast, which is posted through
                // runOnUiThread.
                dismissLoading()
                runOnUiThread {
                    ToastUtils.showShort("登录失败, errCode = $errCode, errInfo = $errMsg")
                }
            }

            // A successful login does nothing further here; the conversation list is loaded by the
            // refresh path.
            override fun onSuccess(data: Any?) {
            }
        })
    }

}
