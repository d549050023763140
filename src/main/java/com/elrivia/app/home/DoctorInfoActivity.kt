/*
 * Shows a doctor's profile, lets the user follow or unfollow the doctor, and starts a paid
 * consultation. initView reads the Doctor extra, draws the follow button, sets up a wrapping list
 * of specialty tags and fetches the full details, which also fill orderAmount. Tapping the consult
 * button queries the order status. Type "1" opens the IM chat, logging in to IM first if needed.
 * Type "3" shows a waiting notice, and other types save status and orderId and open a payment
 * chooser that requests a WeChat Pay order. onResume then acts on the "payStatus" preference,
 * reporting a payment and showing a result dialog before clearing it.
 */
package com.elrivia.app.home

import android.content.Intent
import android.graphics.Color
import android.text.Html
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.Doctor
import com.caltezo.bean.OrderBean
import com.caltezo.bean.OrderStatus
import com.caltezo.dialog.PayStatusDialog
import com.caltezo.dialog.PayTypeView
import com.caltezo.network.network.DataUtils
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.DialogUtils
import com.caltezo.utils.Klog
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R
import com.elrivia.app.message.ChatActivity
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.qcloud.tim.uikit.TUIKit
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import kotlinx.android.synthetic.main.activity_doctor_info.*

class DoctorInfoActivity : BaseActivity() {
    // Backing list for the specialty tags. The same instance is handed to the adapter, so it is
    // refilled in place and followed by notifyDataSetChanged instead of being replaced.
    private var mData = ArrayList<String>()
    private lateinit var adapter : MultiLayoutRecyclerAdapter<String>

    // Set from the Intent in initView. followStatus changes its followType in place, and
    // showFollow redraws from it.
    private lateinit var doctor: Doctor

    private var doctorId = ""

    // Consultation fee taken from the details response and sent as the amount in payOrder; it
    // stays empty if the user pays before initData's response arrives.
    private var orderAmount = ""
    // Order type from the last status query, written only when the type was neither "1" nor "3".
    private var status = ""
    // Order id from the last status query, used by payOrder to pay that order and by payStauts to
    // report it.
    private var orderId = ""

    override fun layoutId() = R.layout.activity_doctor_info

    override fun initView() {
        btbv.setBarTitle("详情").backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(this)
        }
        // The Doctor must be stored under this activity's class name as key; a missing extra makes
        // the cast throw and the screen fails on start.
        doctor = intent.getSerializableExtra(this.javaClass.name) as Doctor
        doctorId = doctor.doctorId
        showFollow()
        tvHospital.text = doctor.hospital ?: ""
        initHAdapter()
        initData()
    }

    private fun showFollow() {
        // "0" renders the follow prompt; any other value, including null, renders the followed
        // state.
        if ("0" == doctor.followType) {
            tvFollow.text = "+ 关注"
            tvFollow.setTextColor(Color.parseColor("#0E96FF"))
            tvFollow.setBackgroundResource(R.drawable.shape_white_30_bg)
        } else {
            tvFollow.text = "已关注"
            tvFollow.setTextColor(Color.parseColor("#D2D5D9"))
            tvFollow.setBackgroundResource(R.drawable.shape_c6c6c6_30_bg)
        }
    }

    private fun initHAdapter() {
        adapter = object : MultiLayoutRecyclerAdapter<String>(R.layout.item_doctor_jn, this, mData) {
            override fun onBindBodyView(viewHolder: MultiLayoutViewHolder?, t: String?, realPosition: Int) {
                viewHolder?.setViewText(R.id.tvJN, t)
            }
        }
        // A flex row with wrapping lets tags of different widths flow onto as many lines as they
        // need.
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.flexWrap = FlexWrap.WRAP
        layoutManager.justifyContent = JustifyContent.FLEX_START
        rvDoctorJN.layoutManager = layoutManager
        rvDoctorJN.adapter = adapter
    }

    private fun initData() {
        val call = RetrofitUtils.getInstance().searchDoctor(doctorId, SPUtils.getInstance().getString("userId"))
        HttpUtils.initUtils().method(call, object : ResultCallBack<HttpReslut<Doctor>>() {
            override fun returnBody(result: HttpReslut<Doctor>) {
                if ("200" == result.code) {
                    val data = result.data
                    tvLLCount.text = data.viewsNumber ?: ""
                    tvGZCount.text = data.benoticedNumber ?: ""
                    tvZXCount.text = data.beconsultedNumber ?: ""
                    // Specialties arrive as one comma-separated string, so "A,B" becomes the two
                    // tags A and B; an empty or null value leaves the previous tags in place.
                    val doctorSpecialty = data.doctorSpecialty ?: ""
                    tvDoctorDeparment.text = data.department ?: "暂无"
                    tvUserName.text = data.name ?: ""
                    tvDoctorDuty.text = data.job ?: ""
                    if (!data.avatar.isNullOrEmpty()) {
                        Glide.with(this@DoctorInfoActivity).load(data.avatar.toString())
                            .error(R.mipmap.icon_logo).into(ivHead)
                    }
                    if (doctorSpecialty.isNotEmpty()) {
                        mData.clear()
                        val split = doctorSpecialty.split(",")
                        if (split.isNotEmpty()) {
                            mData.addAll(split)
                            adapter.notifyDataSetChanged()
                        }
                    }
                    tvDoctorParticulars.text = Html.fromHtml(data.doctorIntroduce ?: "")
                    tvDoctorIntroduce.text = Html.fromHtml(data.doctorParticulars ?: "")
                    // Kept for payOrder, which sends it as the order amount.
                    orderAmount = data.doctorConsultationfee
                    tvZX.text = "免费咨询"
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }
        }, false)
    }

    override fun onClickListener() {
        super.onClickListener()
        tvZX.clickWithTrigger {
            searchStatus(false)
        }
        tvFollow.clickWithTrigger {
            followStatus(doctor)
        }
    }

    private fun followStatus(item: Doctor) {
        // The endpoint is chosen from the current followType: "1" cancels the follow, anything
        // else follows.
        val observable = if ("1" == item.followType) {
            RetrofitUtils.getInstance()
                .cancelConcerns(SPUtils.getInstance().getString("userId"), item.doctorId)
        } else {
            RetrofitUtils.getInstance()
                .concerns(SPUtils.getInstance().getString("userId"), item.doctorId)
        }
        HttpUtils.initUtils().method(observable, object : ResultCallBack<HttpReslut<Any>>() {
            override fun returnBody(result: HttpReslut<Any>) {
                // The local flag is flipped only after a "200" reply, without refetching, and
                // showFollow then redraws the button to match.
                if ("200" == result.code) {
                    if ("0" == item.followType) {
                        item.followType = "1"
                        ToastUtils.showShort("关注成功")
                    } else {
                        item.followType = "0"
                        ToastUtils.showShort("取消关注")
                    }
                    showFollow()
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }
        })
    }

    // When isFlag is true the payment popup is suppressed; onResume uses this after a successful
    // payment to refresh status and orderId without asking to pay again.
    private fun searchStatus(isFlag: Boolean) {
        val observable =
            RetrofitUtils.getInstance().orderStatus(doctorId, SPUtils.getInstance().getString("userId"))
        HttpUtils.initUtils().method(observable, object : ResultCallBack<HttpReslut<OrderStatus>>() {
            override fun returnBody(result: HttpReslut<OrderStatus>) {
                if ("200" == result.code) {
                    val data = result.data
                    // Type "1" opens the chat; type "3" only shows a notice; any other type, or a
                    // null data, records the order and asks for payment.
                    if (data != null && "1" == data.type) {
                        // Already logged in to IM: open the chat; otherwise log in first
                        when (V2TIMManager.getInstance().loginStatus) {
                            V2TIMManager.V2TIM_STATUS_LOGINED -> {
                                jumpChart(data)
                            }
                            // Only these two login states lead anywhere; any other loginStatus
                            // value leaves the tap without effect.
                            V2TIMManager.V2TIM_STATUS_LOGINING, V2TIMManager.V2TIM_STATUS_LOGOUT -> {
                                loginIM(data)
                            }
                        }
                    } else if ("3" == data?.type){
                        DialogUtils.initDialog(this@DoctorInfoActivity).builder("拥有已支付未确认订单，请稍作等待")
                            .btBackground(R.drawable.shape_login_bt_bg).btColor("#ffffff")
                            .showDialog("确定", object : OnConfirmListener {
                                override fun onConfirm() {
                                }
                            }, true)
                    } else {
                        status = data?.type ?: ""
                        orderId = data?.orderId ?: ""
                        if (!isFlag)
                        showPay()
                    }
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }
        })
    }

    // The IM credentials come from the preferences "imAccount" and "imUsersig". On success the
    // chat opens; on failure the loading is dismissed and the error code and message are toasted
    // on the UI thread.
    private fun loginIM(data: OrderStatus) {
        val imAccount = SPUtils.getInstance().getString("imAccount")
        val imUsersig = SPUtils.getInstance().getString("imUsersig")
        TUIKit.login(imAccount, imUsersig, object : IUIKitCallBack {
            override fun onSuccess(state: Any?) {
                jumpChart(data)
            }

            override fun onError(module: String, errCode: Int, errMsg: String) {
                dismissLoading()
                runOnUiThread {
                    ToastUtils.showShort("登录失败, errCode = $errCode, errInfo = $errMsg")
                }
            }
        })
    }

    // Marks "isStop" as true in preferences and builds a one-to-one ChatInfo addressed to the
    // doctor's IM id, passed as the "chart" extra. The chat name is read from tvUserName, so it is
    // empty if the details request has not yet filled it.
    private fun jumpChart(data: OrderStatus) {
        SPUtils.getInstance().put("isStop", true)
        val info = ChatInfo()
        info.chatName = tvUserName.text.toString()
        info.type = V2TIMConversation.V2TIM_C2C
        info.id = data.doctorIdIm ?: ""
        info.orderId = data.orderId ?: ""
        info.isStop = true
        info.userIMId = SPUtils.getInstance().getString("imAccount")
        info.doctorIMId = data.doctorIdIm ?: ""
        val intent = Intent(this, ChatActivity::class.java)
        intent.putExtra("chart", info)
        startActivity(intent)
    }

    // Asks the server for a payment on orderAmount, the doctor, the user, a fixed "4" and the
    // current orderId, then copies the returned signed fields into a PayReq and sends it through
    // msgApi. No outcome is handled here; onResume reacts to the "payStatus" preference instead.
    private fun payOrder(msgApi: IWXAPI) {
        val call = RetrofitUtils.getInstance().thePayee(orderAmount, doctorId,
            SPUtils.getInstance().getString("userId"), "4", orderId)
        HttpUtils.initUtils().method(call, object : ResultCallBack<HttpReslut<OrderBean>>() {
            override fun returnBody(result: HttpReslut<OrderBean>) {
                if ("200" == result.code) {
                    // Any field of a null data is copied as null, so the request is still sent
                    // with empty values.
                    val data = result.data
                    val request = PayReq()
                    request.appId = data?.appId
                    request.partnerId = data?.partnerId
                    request.prepayId = data?.prepayId
                    request.nonceStr = data?.nonceStr
                    request.timeStamp = data?.timeStamp
                    request.packageValue = data?.packageValue
                    request.sign = data?.sign
                    msgApi.sendReq(request)
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // "0" reports the payment with payStauts and shows the success dialog, whose return
        // re-queries the order status without the pay popup. "-1" only shows the failure dialog,
        // and "-2" or any other value does nothing.
        val payStatus = SPUtils.getInstance().getString("payStatus")
        Klog.d("------$payStatus--------")
        when (payStatus) {
            "0" -> {
                payStauts("1")
                XPopup.Builder(this).asCustom(PayStatusDialog(this, "1"
                ,object : PayStatusDialog.OnBindListener {
                    override fun onReturn() {
                        searchStatus(true)
                    }
                })).show()
            }
            "-1"-> {
                XPopup.Builder(this).asCustom(PayStatusDialog(this, "-1"
                ,object : PayStatusDialog.OnBindListener {
                    override fun onReturn() {
                    }
                })).show()
            }
            "-2"-> {
            }
        }
        // Clearing the flag after every read keeps the same dialog from reappearing on the next
        // resume.
        SPUtils.getInstance().put("payStatus", "")
    }

    // Sends the current orderId under the key "orderNumber", encoded by DataUtils; only a
    // non-"200" reply is shown to the user, and a success is ignored.
    private fun payStauts(type: String) {
        val map = HashMap<String, Any>()
        map["orderNumber"] = orderId
        val toBody = DataUtils.initUtils().dataEncoder(map)
        val observable = RetrofitUtils.getInstance().payStauts(toBody)
        HttpUtils.initUtils().method(observable, object : ResultCallBack<HttpReslut<OrderStatus>>() {
            override fun returnBody(result: HttpReslut<OrderStatus>) {
                if ("200" != result.code) {
                    ToastUtils.showShort(result.msg)
                }
            }
        })
    }

    // Opens the payment chooser. Picking pay creates a WeChat API instance, registers the app id
    // with it and hands it to payOrder.
    private fun showPay() {
        XPopup.Builder(this).asCustom(PayTypeView(this, object : PayTypeView.OnClickListener {
            override fun onPay() {
                val api = WXAPIFactory.createWXAPI(this@DoctorInfoActivity, null)
                api.registerApp("YOUR_WECHAT_APP_ID")
                payOrder(api)
            }
        })).show()
    }
}
