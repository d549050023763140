/*
 * Lists the entries returned for one device, which ChannelActivity identifies by passing its sbid
 * as an extra. initView wires the back button, builds the adapter on mData and only then requests
 * the list, so the callback can notify an adapter that exists. A successful response replaces
 * mData in place. Each row shows a name, a sort value and the device picture, falling back to the
 * app logo.
 */
package com.elrivia.app.channel

import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.ChannelDevice
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.BackTitleBarView
import com.elrivia.app.R

class ChannelBoxInfoActivity : BaseActivity() {
    /**
     * The adapter holds this same list, so it is cleared and refilled rather than reassigned.
     */
    private var mData: ArrayList<ChannelDevice> = ArrayList()
    private lateinit var adapter: MultiLayoutRecyclerAdapter<ChannelDevice>

    override fun layoutId(): Int {
        return R.layout.activity_channel_box_info
    }
    override fun initView() {
        // The back arrow closes this screen through AppManager rather than finish directly.
        findViewById<BackTitleBarView>(R.id.btbv).setBarTitle("设备详情").backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(
                this@ChannelBoxInfoActivity
            )
        }
        var sbid = intent.getStringExtra("sbid")
        initAdapter()
        // The sbid extra must be present; !! throws when it is missing.
        initData(sbid!!)
    }
    private fun initData(sbid: String) {
        val httpUtils = HttpUtils.initUtils()
        val dlsSBInfo = RetrofitUtils.getInstance().dlsSBInfo(sbid)
        httpUtils.method(dlsSBInfo, object : ResultCallBack<HttpReslut<MutableList<ChannelDevice>>>() {
            override fun returnBody(reslut: HttpReslut<MutableList<ChannelDevice>>) {
                val success =
                    "200" == reslut.code
                if (success) {
                    val data = reslut.data
                    // A null or empty result leaves mData unchanged, so on the first load the list
                    // just stays empty.
                    if(!data.isNullOrEmpty()) {
                        mData.clear()
                        mData.addAll(data)
                        adapter.notifyDataSetChanged()
                    }
                } else {
                    ToastUtils.showShort(reslut.msg)
                }
            }
        }, true)
    }
    private fun initAdapter() {
        adapter = object : MultiLayoutRecyclerAdapter<ChannelDevice>(
            R.layout.item_box,
            this@ChannelBoxInfoActivity,
            mData
        ) {
            override fun onBindBodyView(
                helper: MultiLayoutViewHolder,
                data: ChannelDevice,
                realPosition: Int
            ) {
                helper.setViewText(R.id.tvTitle, data.name?:"")
                helper.setViewText(R.id.tvNum, data.sort?:"")
                // Setting the logo explicitly when there is no picture keeps a recycled row from
                // showing the previous row's image; with a picture, the logo is passed as well.
                if(!data.picture.isNullOrEmpty()){
                    helper.setImageUrl(
                        R.id.ivDevImage,
                        data.picture,
                        R.mipmap.icon_logo
                    )
                } else {
                    helper.getView<ImageView>(R.id.ivDevImage).setImageResource(R.mipmap.icon_logo)
                }
            }
        }
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvBoxInfo).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rvBoxInfo).adapter = adapter
    }

}
