/*
 * Shows the profile and earnings for the agent whose id is stored under "agentId", plus a list of
 * that agent's devices of a kind picked from a title bar. initView builds the title bar, then the
 * list adapter, then starts the profile request and the first device request. The adapter has to
 * exist before any request starts, because the callbacks call notifyDataSetChanged on it. The
 * shared type field decides which request fills mData, how each row is bound and which detail
 * screen a tapped row opens.
 */
package com.elrivia.app.channel

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.caltezo.BaseActivity
import com.caltezo.bean.ChannelBean
import com.caltezo.bean.ChannelDevice
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter.AdapterItemClickListener
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.CircleImageView
import com.caltezo.view.titlebar.OnSelectTitleListener
import com.caltezo.view.titlebar.TitleBar
import com.caltezo.view.titlebar.TitleBarSelectView
import com.elrivia.app.R
import com.elrivia.app.mine.SettingActivity

class ChannelActivity : BaseActivity() {
    /**
     * Set once in initAdapter and built on mData, so it always shows whatever mData currently
     * holds.
     */
    private lateinit var adapter: MultiLayoutRecyclerAdapter<ChannelDevice>
    /**
     * "0" selects the tysb device list, binds rows with sbid and opens ChannelDevInfoActivity; any
     * other title id selects the dlsSB list, binds rows with stock counts and opens
     * ChannelBoxInfoActivity.
     */
    private var type: String = "0"
    /**
     * Refilled in place and never reassigned, because the adapter keeps its own reference to this
     * list.
     */
    private var mData = ArrayList<ChannelDevice>()

    override fun layoutId(): Int {
        // The first load uses tysb because type starts as "0", matching the only title, which
        // is "0" and marked selected.
        return R.layout.activity_channel
    }
    override fun initView() {
        initTitle()
        initAdapter()
        initData()
        tysb()
    }

    private fun initTitle() {
        val list = ArrayList<TitleBar>()
        list.add(TitleBar("胎音设备", "0", true))
        findViewById<TitleBarSelectView>(R.id.tbsv).initData(list)
        // Stores the new title id in type before requesting, so rows bound and rows clicked from
        // then on follow the new kind.
        findViewById<TitleBarSelectView>(R.id.tbsv).onSelectTitleListener(object : OnSelectTitleListener {
            override fun onSelectTitle(titleId: String, recyclerView: RecyclerView) {
                this@ChannelActivity.type = titleId
                if ("0" == titleId) {
                    tysb()
                } else {
                    dlsSB()
                }
                // Empties the list at once so rows of the previous kind are not rebound under the
                // new type's binding rules while the new request is pending.
                mData.clear()
                adapter.notifyDataSetChanged()
            }
        })
    }

    override fun onClickListener() {
        super.onClickListener()
        findViewById<TextView>(R.id.tvOrder).clickWithTrigger { startActivity(ChannelOderActivity::class.java) }
        findViewById<ImageView>(R.id.ivSetting).clickWithTrigger { startActivity(SettingActivity::class.java) }
    }
    private fun initData() {
        val httpUtils = HttpUtils.initUtils()
        val dlsData = RetrofitUtils.getInstance().dlsData(SPUtils.getInstance().getString("agentId"))
        // Fills the header from the profile; every field falls back to a default, so missing
        // values show as "0" or keep the layout's text.
        httpUtils.method(dlsData, object : ResultCallBack<HttpReslut<ChannelBean>>() {
            override fun returnBody(reslut: HttpReslut<ChannelBean>) {
                // Only the code string "200" counts as success; any other code shows the server's
                // msg as a toast.
                if ("200" == reslut.code) {
                    val data = reslut.data
                    findViewById<TextView>(R.id.tvUserType).text = data.name
                    val avatar = data.avatar
                    if (!avatar.isNullOrEmpty()) {
                        // An avatar containing "http" anywhere is loaded as given; any other value
                        // is treated as a relative path and appended to the fixed base address.
                        var avater = if(avatar.contains("http")){
                            avatar
                        }else{
                            "https://api.example/" + avatar
                        }
                        Glide.with(this@ChannelActivity).load(avater).into(findViewById<CircleImageView>(R.id.ivHead))
                    }
                    findViewById<TextView>(R.id.tvPrice).text = data.icome?:"0"
                    findViewById<TextView>(R.id.tvDfF).text = "待发放金额：" + (data.myIcome?:"0")
                } else {
                    ToastUtils.showShort(reslut.msg)
                }
            }
        }, true)
    }

    /**
     * Fetches the device list used when type is "0"; on success it clears mData, and refills it
     * and notifies only when the returned list is non-empty.
     */
    private fun tysb() {
        val httpUtils = HttpUtils.initUtils()
        val tysb = RetrofitUtils.getInstance().tysb(SPUtils.getInstance().getString("agentId"))
        httpUtils.method(tysb, object : ResultCallBack<HttpReslut<MutableList<ChannelDevice>>>() {
            override fun returnBody(reslut: HttpReslut<MutableList<ChannelDevice>>) {
                val success =
                    "200" == reslut.code
                if (success) {
                    mData.clear()
                    val mDeviceData  = reslut.data
                    if(!mDeviceData.isNullOrEmpty()) {
                        mData.addAll(mDeviceData)
                        adapter.notifyDataSetChanged()
                    }
                } else {
                    ToastUtils.showShort(reslut.msg)
                }
            }
        }, false)
    }
    /**
     * Same flow as tysb but against the dlsSB endpoint, used for every title id other than "0".
     */
    private fun dlsSB() {
        val httpUtils = HttpUtils.initUtils()
        val dlsSB = RetrofitUtils.getInstance().dlsSB(SPUtils.getInstance().getString("agentId"))
        httpUtils.method(dlsSB, object : ResultCallBack<HttpReslut<MutableList<ChannelDevice>>>() {
            override fun returnBody(reslut: HttpReslut<MutableList<ChannelDevice>>) {
                val success =
                    "200" == reslut.code
                if (success) {
                    mData.clear()
                    val mDeviceData  = reslut.data
                    if(!mDeviceData.isNullOrEmpty()) {
                        mData.addAll(mDeviceData)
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
            R.layout.item_device,
            this@ChannelActivity,
            mData
        ) {
            override fun onBindBodyView(
                helper: MultiLayoutViewHolder,
                data: ChannelDevice,
                realPosition: Int
            ) {
                // The item_device layout must contain tvNum, since the !! below throws if the
                // lookup returns null.
                val textView = helper.getView(R.id.tvNum) as TextView?
                if ("0" == type) {
                    // INVISIBLE hides the count but keeps its space, so rows keep the same width;
                    // the primary text then shows the device's sbid.
                    textView!!.visibility = View.INVISIBLE
                    helper.setViewText(R.id.tvPrimary, data.sbid?:"")
                } else {
                    textView!!.visibility = View.VISIBLE
                    // A missing total shows as "0", next to a fixed label in the primary text.
                    textView.text = data.total?:"0"
                    helper.setViewText(R.id.tvPrimary, "库存：")
                }
                helper.setViewText(R.id.tvTitle, data.equitmentName?:"")
            }
        }
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvUserList).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rvUserList).adapter = adapter
        // Rows are looked up in mData by position, so mData must match what the adapter shows;
        // each detail screen applies !! to the extra it receives, so the passed id or sbid must be
        // non-null.
        adapter.setmAdapterItemClickListener(object : AdapterItemClickListener<Any> {
            override fun adapterItemClick(data: Any, position: Int) {
                if ("0" == type) {
                    startActivity(
                        Intent(
                            this@ChannelActivity,
                            ChannelDevInfoActivity::class.java
                        ).putExtra("id", mData[position].id)
                    )
                } else {
                    startActivity(
                        Intent(
                            this@ChannelActivity,
                            ChannelBoxInfoActivity::class.java
                        ).putExtra("sbid", mData[position].sbid)
                    )
                }
            }
        })
    }
}
