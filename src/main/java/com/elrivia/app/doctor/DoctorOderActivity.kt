/*
 * Shows a doctor's commission history in one list that switches between an income tab and a
 * withdrawal tab. The `title` field doubles as the tab state: the tab listener sets it, fires the
 * matching request and empties the list, and both the row binder and the response callbacks read
 * it to decide what to show. The adapter has to exist before any data request is made, because
 * every callback ends in `notifyDataSetChanged` on it. Both tabs share `mData`, the list view and
 * the empty view.
 */
package com.elrivia.app.doctor

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.DoctorOrder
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

class DoctorOderActivity : BaseActivity() {

    /**
     * Assigned in `initSRAdapter`; it must run before any response arrives or before the tab
     * listener fires.
     */
    private lateinit var adapter: MultiLayoutRecyclerAdapter<DoctorOrder>;
    /**
     * The one backing list for both tabs, given to the adapter when it is built. Every later
     * change is a `clear`/`addAll` followed by `notifyDataSetChanged`.
     */
    private var mData: ArrayList<DoctorOrder> = ArrayList();
    /**
     * Current tab label, starting on the income tab to match the first load in `initView`. It must
     * equal one of the two literals compared in the binder and callbacks, or no tab's data is
     * accepted.
     */
    private var title: String = "咨询佣金"
    private var isEdit: Boolean = false;
    override fun layoutId(): Int = R.layout.activity_order_doctor


    override fun initView() {

        val btbv = findViewById<BackTitleBarView>(R.id.btbv)
        btbv.setBgColor(R.color.white)
        // The back arrow closes this screen through `AppManager`, not by calling `finish`
        // directly.
        btbv.setBarTitle("佣金明细").backImg.clickWithTrigger {
                AppManager.getAppManager().finishActivity(this@DoctorOderActivity)
            }

        // Order matters: the adapter is built before the first request, so the response callback
        // can notify it.
        initTitle();
        initSRAdapter()

        initSRData();
    }

    private fun initTitle() {
        val data = arrayListOf<TitleBar>()
        // Ids "0" and "1" are what `onSelectTitle` branches on; "0" starts selected, matching the
        // income load in `initView`.
        data.add(TitleBar("收入", "0", true))
        data.add(TitleBar("提现", "1", false))
        findViewById<TitleBarSelectView>(R.id.tbsv).initData(data)

        findViewById<TitleBarSelectView>(R.id.tbsv).onSelectTitleListener(object : OnSelectTitleListener {
            override fun onSelectTitle(titleId: String, v: RecyclerView) {

                // Any id other than "0" is treated as the withdrawal tab.
                if ("0"==titleId){
                    title = "咨询佣金";
                    initSRData();
                    // The previous tab's rows are dropped at once, so they are not rebound under
                    // the new title while the new request is pending.
                    mData.clear();
                    adapter.notifyDataSetChanged();
                }else {
                    title  = "佣金到账"
                    initTXData()
                    mData.clear();
                    adapter.notifyDataSetChanged();

                }
            }
        })
    }


    override fun onClickListener() {
        super.onClickListener()

    }

    private fun initSRAdapter() {
        adapter = object : MultiLayoutRecyclerAdapter<DoctorOrder>(R.layout.item_sr_doctor, this, mData) {
            // Each row is drawn from the current `title`, not from anything stored on the row.
            // After a tab switch, rows bound earlier are only redrawn when the adapter is
            // notified.
            override fun onBindBodyView(holder: MultiLayoutViewHolder, data: DoctorOrder, realPosition: Int) {
                val tvState = holder.getView<TextView>(R.id.tvState);
                val tvTime = holder.getView<TextView>(R.id.tvTime);
                val tvPrice = holder.getView<TextView>(R.id.tvPrice);

                // Income rows show `orderTime` and `orderAmount`. The state badge comes from
                // `paymentStatus` "1", "2" or "3"; any other value leaves the badge text blank.
                if ("咨询佣金" == title) {
                    tvState.text = ""
                    tvTime.text = data.orderTime
                    tvPrice.text = data.orderAmount
                    when (data.paymentStatus) {
                        "1" -> {//待发放
                            tvState.text = "待发放"
                            tvState.setBackgroundResource(R.drawable.shape_1c2e80fd_5_bg);
                            tvState.setTextColor(Color.parseColor("#FF1A82F9"))
                        }
                        "2" -> {//已放款
                            tvState.text = "已放款"
                            tvState.setBackgroundResource(R.drawable.shape_1c9f9f9f_5_bg)
                            tvState.setTextColor(Color.parseColor("#9F9F9F"))
                        }
                        "3"->{//发放失败
                            tvState.text = "发放失败"
                            tvState.setBackgroundResource(R.drawable.shape_1cf84434_5_bg)
                            tvState.setTextColor(Color.parseColor("#f84434"))
                        }
                    }
                } else {
                    // Withdrawal rows always get the same paid badge and show `withdrawTime` with
                    // `incomeAmount`, whatever their `paymentStatus`.
                    tvState.text = "已放款"
                    tvState.setBackgroundResource(R.drawable.shape_1c9f9f9f_5_bg)
                    tvState.setTextColor(Color.parseColor("#9F9F9F"))
                    tvTime.text = data.withdrawTime
                    tvPrice.text = data.incomeAmount
                }

                // Every row repeats the tab label as its title.
                holder.setViewText(R.id.tvTitle,title)
            }
        }
        val llm = LinearLayoutManager(this);
        findViewById<RecyclerView>(R.id.rvOrder).layoutManager = llm
        findViewById<RecyclerView>(R.id.rvOrder).adapter = adapter
        adapter.setmAdapterItemClickListener(object : MultiLayoutRecyclerAdapter.AdapterItemClickListener<Any> {
            override fun adapterItemClick(data: Any?, position: Int) {

            }
        })
    }

    private fun initSRData() {
        val utils = HttpUtils.initUtils()
        // The user id is read from `SPUtils` preferences under "userId" and sent as the only
        // request argument.
        val call = RetrofitUtils.getInstance().shouru(SPUtils.getInstance().getString("userId"))
        utils.method(call, object : ResultCallBack<HttpReslut<List<DoctorOrder>>>() {
            override fun returnBody(result: HttpReslut<List<DoctorOrder>>) {
                // Without this check, a late income response could fill the list while the
                // withdrawal tab is showing.
                if ("咨询佣金" != title) return // the withdrawal tab was chosen meanwhile
                if ("200" == result.code) {
                    // A null or empty list swaps in the empty view. `mData` is not touched here,
                    // so it stays as the tab switch or an earlier load left it.
                    if (null != result.data && result.data!!.isNotEmpty()) {
                        findViewById<EmptyView>(R.id.vEmpty).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.rvOrder).visibility = View.VISIBLE
                        mData.clear();
                        mData.addAll(result.data!!);
                        adapter.notifyDataSetChanged();
                    } else {
                        findViewById<EmptyView>(R.id.vEmpty).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.rvOrder).visibility = View.GONE
                    }
                } else {
                    // On any code other than "200", only the server message is shown, and the list
                    // and empty view keep their current state.
                    ToastUtils.showShort(result.msg)
                }
            }
        }, true);
    }

    private fun initTXData() {
        val utils = HttpUtils.initUtils()
        // Same flow as `initSRData`, with the withdrawal endpoint and the withdrawal title as the
        // guard.
        val call = RetrofitUtils.getInstance().tixian(SPUtils.getInstance().getString("userId"))
        utils.method(call, object : ResultCallBack<HttpReslut<List<DoctorOrder>>>() {
            override fun returnBody(result: HttpReslut<List<DoctorOrder>>) {
                // Mirrors the income guard: for example, choosing withdrawal and then income
                // before this reply returns sets `title` back to income, so this reply is
                // discarded.
                if ("佣金到账" != title) return // the income tab was chosen meanwhile
                if ("200" == result.code) {
                    if (null != result.data && result.data!!.isNotEmpty()) {
                        findViewById<EmptyView>(R.id.vEmpty).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.rvOrder).visibility = View.VISIBLE
                        mData.clear();
                        mData.addAll(result.data!!);
                        adapter.notifyDataSetChanged();
                    } else {
                        findViewById<EmptyView>(R.id.vEmpty).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.rvOrder).visibility = View.GONE
                    }
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }
        }, true);
    }


}
