/*
 * Shows an agent's commission records in one list with two tabs: income ("0") and withdrawal
 * ("1"). The chosen tab's id is kept in type. Picking a tab starts that tab's request using the
 * agentId stored in SPUtils, then clears the shared list; the matching callback later refills it.
 * Each callback drops a response whose tab is no longer selected. The single adapter reads type
 * while binding each row to choose the status label and which timestamp to show.
 */
package com.elrivia.app.channel

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.ChannelOrder
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.BackTitleBarView
import com.caltezo.view.EmptyView
import com.caltezo.view.titlebar.OnSelectTitleListener
import com.caltezo.view.titlebar.TitleBar
import com.caltezo.view.titlebar.TitleBarSelectView
import com.elrivia.app.R
import java.util.ArrayList

class ChannelOderActivity : BaseActivity() {

    /**
     * The adapter is given this same list at construction. The code changes it in place with clear
     * and addAll instead of reassigning it, and follows every change with notifyDataSetChanged.
     */
    private var mData: ArrayList<ChannelOrder> = arrayListOf()
    private lateinit var adapter: MultiLayoutRecyclerAdapter<ChannelOrder>
    /**
     * Holds "0" for income or "1" for withdrawal, and starts on income to match the initially
     * selected title. It is read by row binding and by both request callbacks to ignore stale
     * responses.
     */
    var type = "0"

    override fun layoutId() = R.layout.activity_order_channel

    /**
     * The adapter must be created before initSRData runs, because that request's callback uses the
     * lateinit adapter.
     */
    override fun initView() {
        var titleView = findViewById<BackTitleBarView>(R.id.btbv)
        titleView.setBgColor(R.color.white)
        titleView.setBarTitle("佣金明细")
            .backImg
            .clickWithTrigger { AppManager.getAppManager().finishActivity(this) }
        initTitle()
        initSRAdapter()
        initSRData()
    }

    private fun initTitle() {
        var titles = ArrayList<TitleBar>()
        titles.add(TitleBar("收入", "0", true))
        titles.add(TitleBar("提现", "1", false))
        findViewById<TitleBarSelectView>(R.id.tbsv).initData(titles)
        findViewById<TitleBarSelectView>(R.id.tbsv).onSelectTitleListener(object : OnSelectTitleListener {
            override fun onSelectTitle(
                titleId: String,
                rv: RecyclerView
            ) {
                // Set type first so that the callbacks of requests already in flight can see the
                // tab has changed and discard their results.
                this@ChannelOderActivity.type = titleId
                if ("0".equals(titleId)) {
                    initSRData()
                } else {
                    initTXData()
                }
                // Clearing happens after the request is started. Until the new tab's callback
                // fills the list, no rows from the previous tab are shown under the new type's
                // layout rules.
                mData.clear()
                adapter.notifyDataSetChanged()
            }

        })

    }

    override fun onClickListener() {
        super.onClickListener()
    }

    private fun initSRAdapter() {
        adapter = object : MultiLayoutRecyclerAdapter<ChannelOrder>(
            R.layout.item_sr_doctor,
            this@ChannelOderActivity,
            mData
        ) {
            override fun onBindBodyView(
                holder: MultiLayoutViewHolder,
                data: ChannelOrder,
                realPosition: Int
            ) {
                val tvOrderStauts = holder.getView<TextView>(R.id.tvState)
                val tvTime = holder.getView<TextView>(R.id.tvTime)
                val tvAmount = holder.getView<TextView>(R.id.tvPrice)

                // type is checked at bind time, not per item. After a tab switch,
                // notifyDataSetChanged rebinds the rows under the current tab's rules.
                if ("0" == type) {
                    // Views are recycled, so the label text is reset first. A paymentStatus other
                    // than "1", "2" or "3" then shows no text.
                    tvOrderStauts.text = ""
                    tvTime.text = data.addTime
                    // Example: on the income tab, paymentStatus "3" gives the red failure label
                    // next to addTime. The same record on the withdrawal tab would get the grey
                    // paid label and withdrawTime instead.
                    when (data.paymentStatus) {
                        "1" -> {
                            tvOrderStauts.text = "待发放"
                            tvOrderStauts.setBackgroundResource(R.drawable.shape_1c2e80fd_5_bg)
                            tvOrderStauts.setTextColor(Color.parseColor("#FF1A82F9"))
                        }
                        "2" -> {
                            tvOrderStauts.text = "已放款"
                            tvOrderStauts.setBackgroundResource(R.drawable.shape_1c9f9f9f_5_bg)
                            tvOrderStauts.setTextColor(Color.parseColor("#9F9F9F"))
                        }
                        "3" -> {
                            tvOrderStauts.text = "发放失败"
                            tvOrderStauts.setBackgroundResource(R.drawable.shape_1cf84434_5_bg)
                            tvOrderStauts.setTextColor(Color.parseColor("#f84434"))
                        }
                    }
                } else {
                    tvOrderStauts.text = "已放款"
                    tvOrderStauts.setBackgroundResource(R.drawable.shape_1c9f9f9f_5_bg)
                    tvOrderStauts.setTextColor(Color.parseColor("#9F9F9F"))
                    tvTime.text = data.withdrawTime
                }
                // Both tabs prefix the amount with "+". A withdrawal amount is shown the same way
                // as income.
                tvAmount.text = "+" + data.incomeAmount
                holder.setViewText(R.id.tvTitle, data.type)
            }
        }
        val layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rvOrder).setLayoutManager(layoutManager)
        findViewById<RecyclerView>(R.id.rvOrder).setAdapter(adapter)
        adapter.setmAdapterItemClickListener(object :
            MultiLayoutRecyclerAdapter.AdapterItemClickListener<Any> {
            override fun adapterItemClick(data: Any, position: Int) {
            }

        })
    }

    private fun initSRData() {
        // agentId is read from the default SPUtils store each time a request is made.
        var call = RetrofitUtils.getInstance().srInfo(SPUtils.getInstance().getString("agentId"))
        HttpUtils.initUtils().method(call, object : ResultCallBack<HttpReslut<List<ChannelOrder>?>>() {
            override fun returnBody(result: HttpReslut<List<ChannelOrder>?>) {
                if ("0" != type) return // the withdrawal tab was chosen meanwhile
                // Only the string code "200" counts as success. Any other code shows result.msg as
                // a toast and leaves the list and empty view unchanged.
                if ("200" == result.code) {
                    // A null or empty list only reveals the empty view and returns without
                    // touching mData. The list is cleared when the tab changes, not here.
                    if (null == result.data || result.data.isEmpty()) {
                        findViewById<EmptyView>(R.id.vEmpty).visibility = View.VISIBLE
                        return
                    }
                    // The empty view is hidden again whenever a non-empty page arrives, so it does
                    // not stay visible after an earlier empty result.
                    findViewById<EmptyView>(R.id.vEmpty).visibility = View.GONE
                    mData.clear()
                    mData.addAll(result.data)
                    adapter.notifyDataSetChanged()
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }
        }, true)

    }

    private fun initTXData() {
        // Same flow as initSRData, but it uses txList and keeps the result only while the
        // withdrawal tab ("1") is still selected.
        var call = RetrofitUtils.getInstance().txList(SPUtils.getInstance().getString("agentId"))
        HttpUtils.initUtils().method(call, object : ResultCallBack<HttpReslut<List<ChannelOrder>?>>() {
            override fun returnBody(result: HttpReslut<List<ChannelOrder>?>) {
                if ("1" != type) return // the income tab was chosen meanwhile
                if ("200" == result.code) {
                    if (null == result.data || result.data.isEmpty()) {
                        findViewById<EmptyView>(R.id.vEmpty).visibility = View.VISIBLE
                        return
                    }
                    findViewById<EmptyView>(R.id.vEmpty).visibility = View.GONE
                    mData.clear()
                    mData.addAll(result.data)
                    adapter.notifyDataSetChanged()
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }
        }, true)

    }


}
