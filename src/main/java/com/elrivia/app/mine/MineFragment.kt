/*
 * Profile tab. It loads the user's details for the phone number kept in SPUtils and writes the
 * nickname, counters, avatar and due date into rootView. It also sends each menu entry to its
 * activity. initData runs from initView and again whenever the fragment is shown through
 * onHiddenChanged, so the tab reloads the profile each time it reappears. When the loaded profile
 * has an avatar, resetUserInfo also pushes the avatar and nickname to the Tencent IM self profile.
 * The tvAddMonth picker sends the chosen date to the server through upData, and the label changes
 * only after the server accepts it.
 */
package com.elrivia.app.mine

import android.graphics.Color
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.caltezo.BaseFragment
import com.caltezo.bean.UserInfo
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.utils.Klog
import com.caltezo.utils.TimePickerUtils
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.CircleImageView
import com.elrivia.app.R
import com.elrivia.app.home.DevListActivity
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMUserFullInfo

class MineFragment: BaseFragment() {

    override fun getResourceId(): Int {
        return R.layout.fragment_mine
    }

    override fun initView() {
        initData()
    }

    /**
     * Each view is looked up from rootView here, and every listener is attached through
     * clickWithTrigger.
     */
    override fun onClickLintener() {
        super.onClickLintener()
        rootView.findViewById<LinearLayout>(R.id.llUserInfo).clickWithTrigger {
            startActivity(UserInfoActivity::class.java)
        }
        rootView.findViewById<LinearLayout>(R.id.llXF).clickWithTrigger {
            startActivity(XFActivity::class.java)
        }
        rootView.findViewById<LinearLayout>(R.id.llZX).clickWithTrigger {
            startActivity(ZXActivity::class.java)
        }
        rootView.findViewById<LinearLayout>(R.id.llFolllow).clickWithTrigger {
            startActivity(FollowActivity::class.java)
        }
        // Only this entry passes an explicit 2000 to clickWithTrigger; the others use its default.
        rootView.findViewById<ImageView>(R.id.ivMsg).clickWithTrigger(2000) {
            startActivity(MessageActivity::class.java)
        }
        rootView.findViewById<TextView>(R.id.tvAbout).clickWithTrigger {
            startActivity(AboutActivity::class.java)
        }
        rootView.findViewById<TextView>(R.id.tvFeedback).clickWithTrigger {
            startActivity(FeedbackActivity::class.java)
        }
        rootView.findViewById<ImageView>(R.id.ivSetting).clickWithTrigger {
            startActivity(SettingActivity::class.java)
        }
        rootView.findViewById<TextView>(R.id.tvAddMonth).clickWithTrigger {
            // The fragment must be attached when this is tapped, because activity!! throws if it
            // is null.
            TimePickerUtils.initUtils().showEndDate(activity!!, "选择预产期", object : TimePickerUtils.OnSelectItemListener {
                override fun onSelectItem(date: String) = upData(date)
            })
        }
        rootView.findViewById<TextView>(R.id.tvShebei).clickWithTrigger {
            startActivity(DevListActivity::class.java)
        }
        rootView.findViewById<TextView>(R.id.tvKeFu).clickWithTrigger {
            startActivity(KeFuActivity::class.java)
        }
        rootView.findViewById<TextView>(R.id.tvHelp).clickWithTrigger {
            startActivity(HelpListActivity::class.java)
        }
    }

    /**
     * This runs on show and hide transactions; only the transition to visible triggers a reload.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden){
            initData()
        }
    }

    private fun initData() {
        HttpUtils.initUtils().method(
            RetrofitUtils.getInstance().searchDetailedByPhone(SPUtils.getInstance().getString("phone")),
            object : ResultCallBack<HttpReslut<UserInfo>>(){
            override fun returnBody(t: HttpReslut<UserInfo>) {
                if ("200" == t.code){
                    val data = t.data
                    // A null nickname shows placeholder text. The phone number and counters go
                    // through string templates, so a null value there appears as the text "null".
                    rootView.findViewById<TextView>(R.id.tvUserType).text = data.nickName ?: "暂无昵称"
                    rootView.findViewById<TextView>(R.id.tvPhone).text = "${data.phone}"
                    rootView.findViewById<TextView>(R.id.tvZX).text = "${data.consultationRecord}"
                    rootView.findViewById<TextView>(R.id.tvXF).text = "${data.consumption}"
                    rootView.findViewById<TextView>(R.id.tvFollow).text = "${data.pregnantDoctor}"
                    // Both the IM profile sync and the avatar load happen only when avatar is
                    // non-empty. A profile with a nickname but no avatar is therefore never pushed
                    // to IM.
                    if (!data.avatar.isNullOrEmpty()){
                        resetUserInfo(data)
                        // Relative avatar paths are resolved against the image host
                        val path = if (data.avatar.contains("http")){
                            data.avatar
                        }else {
                            "https://media.example/" + data.avatar
                        }
                        Glide.with(activity!!)
                            .load(path)
                            .into(rootView.findViewById<CircleImageView>(R.id.ivHead))
                    }
                    // When a due date exists, the label shows it and switches to the outlined
                    // drawable background. Otherwise the layout's default text and background
                    // stay.
                    if (!data.preproductionTime.isNullOrEmpty()){
                        rootView.findViewById<TextView>(R.id.tvAddMonth).text = data.preproductionTime
                        rootView.findViewById<TextView>(R.id.tvAddMonth).setBackgroundResource(R.drawable.shape_line_20_bg)
                    }
                }else{
                    ToastUtils.showShort(t.msg)
                }
            }
        },
            true)
    }

    private fun resetUserInfo(data: UserInfo) {
        // Only faceUrl and nickname are set. A null nickname is sent as an empty string, and on
        // success the callback only logs.
        var info = V2TIMUserFullInfo()
        info.faceUrl = data.avatar
        info.nickname = data.nickName ?: ""
        V2TIMManager.getInstance().setSelfInfo(info, object: V2TIMCallback{
            override fun onError(code: Int, desc: String?) {
            }
            override fun onSuccess() {
                Klog.d("设置头像成功")
            }
        })
    }

    private fun upData(date: String){
        // Saves the picked due date for the stored phone number. On "200" the label shows the date
        // and its background becomes a color with zero alpha, replacing the drawable that initData
        // applies. Any other code leaves the label unchanged and shows a toast.
        HttpUtils.initUtils().method(
            RetrofitUtils.getInstance().residentState(SPUtils.getInstance().getString("phone"),date),
            object : ResultCallBack<HttpReslut<Any>>(){
            override fun returnBody(t: HttpReslut<Any>) {
                if ("200" == t.code){
                    rootView.findViewById<TextView>(R.id.tvAddMonth).text = date
                    rootView.findViewById<TextView>(R.id.tvAddMonth).setBackgroundColor(Color.parseColor("#00000000"))
                }else{
                    ToastUtils.showShort(t.msg)
                }
            }
        },
            true)
    }
}
