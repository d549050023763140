/*
 * Lists the user's consultation records, one row per Doctor, fetched once when the screen opens.
 * initView configures the title bar, creates the adapter over mData, then requests the data. This
 * order ensures the lateinit adapter is ready before the callback notifies it. Each successful,
 * non-empty response replaces the list contents rather than appending to them.
 */
package com.elrivia.app.mine

import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.Doctor
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R
import kotlinx.android.synthetic.main.activity_zx.*

class ZXActivity : BaseActivity() {

    // This is the same list instance the adapter reads. Changes become visible only after
    // notifyDataSetChanged.
    private var mData = arrayListOf<Doctor>()
    private lateinit var adapter: MultiLayoutRecyclerAdapter<Doctor>

    override fun layoutId(): Int = R.layout.activity_zx

    override fun initView() {
        btbv.apply { setBgColor(R.color.white) }
            .setBarTitle("咨询记录")
            .backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(this@ZXActivity)
        }
        initAdapter()
        initData()
    }

    private fun initAdapter() {
        adapter = object : MultiLayoutRecyclerAdapter<Doctor>(R.layout.item_zx, this, mData) {
            override fun onBindBodyView(holder: MultiLayoutViewHolder, data: Doctor, realPosition: Int) {
                // Loads the doctor's image from the doctorLogo URL and passes the icon_logo mipmap
                // along with it.
                holder.setImageUrl(R.id.ivDoctorIcon, data.doctorLogo, R.mipmap.icon_logo)
                holder.setViewText(R.id.tvDoctorName, data.realName)
                // A null affiliatedHospital shows a fixed placeholder text instead.
                holder.setViewText(R.id.tvDoctorJob, data.affiliatedHospital ?: "暂无医院")
                holder.setViewText(R.id.tvDoctorFKSS, data.job)
                holder.setViewText(R.id.tvDoctorFK, data.department)
                // The amount is prefixed with the yuan sign, so an orderAmount of 50 displays as
                // ￥50.
                holder.setViewText(R.id.tvMoney, "￥${data.orderAmount}")
            }
        }
        rvZX.layoutManager = LinearLayoutManager(this@ZXActivity)
        rvZX.adapter = adapter
    }

    private fun initData() {
        HttpUtils.initUtils().method(RetrofitUtils.getInstance().consultationRecord(SPUtils.getInstance().getString("userId")), object : ResultCallBack<HttpReslut<List<Doctor>>>() {
            override fun returnBody(result: HttpReslut<List<Doctor>>) {
                if (result.code == "200") {
                    if (!result.data.isNullOrEmpty()) {
                        // Clearing first means a repeated load replaces rows instead of
                        // duplicating them. Because this sits inside the non-empty check, an empty
                        // result keeps whatever rows were already shown.
                        mData.clear()
                        mData.addAll(result.data!!)
                        adapter.notifyDataSetChanged()
                    }
                } else {
                    // Any code other than "200" shows the server's msg in a short toast.
                    ToastUtils.showShort(result.msg)
                }
            }
        }, true)
    }
}
