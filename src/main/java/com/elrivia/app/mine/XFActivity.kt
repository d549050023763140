/*
 * Shows the signed-in user's order records in a vertical list, fetched once when the screen opens.
 * initView sets up the title bar, builds the adapter over mData, then sends the request. The
 * adapter must exist before the request because the response handler calls notifyDataSetChanged on
 * it. Results are added into the same mData list the adapter reads, so no new adapter is made.
 */
package com.elrivia.app.mine

import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.Order
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R
import kotlinx.android.synthetic.main.activity_xf.*

class XFActivity : BaseActivity() {

    // The adapter holds this same list, so rows appear only after it is filled and the adapter is
    // notified.
    private var mData = arrayListOf<Order>()
    private lateinit var adapter: MultiLayoutRecyclerAdapter<Order>

    override fun layoutId(): Int = R.layout.activity_xf

    override fun initView() {
        btbv.apply { setBgColor(R.color.white) }
            .setBarTitle("消费记录")
            .backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(this@XFActivity)
        }
        initAdapter()
        initData()
    }

    private fun initAdapter() {
        // Each row binds an Order's type, date and money text to the item_xf views, by position in
        // mData.
        adapter = object : MultiLayoutRecyclerAdapter<Order>(R.layout.item_xf, this, mData) {
            override fun onBindBodyView(holder: MultiLayoutViewHolder, data: Order, realPosition: Int) {
                holder.setViewText(R.id.tvTitle, data.type)
                holder.setViewText(R.id.tvTime, data.date)
                holder.setViewText(R.id.tvMoney, data.money)
            }
        }
        rvXF.layoutManager = LinearLayoutManager(this@XFActivity)
        rvXF.adapter = adapter
    }

    private fun initData() {
        // The user id is read from shared preferences under "userId", and success is checked by
        // comparing the code to the string "200".
        HttpUtils.initUtils().method(RetrofitUtils.getInstance().consumption(SPUtils.getInstance().getString("userId")), object : ResultCallBack<HttpReslut<List<Order>>>() {
            override fun returnBody(result: HttpReslut<List<Order>>) {
                if (result.code == "200") {
                    // A successful reply with a null or empty list leaves the screen empty and
                    // shows no message.
                    if (!result.data.isNullOrEmpty()) {
                        mData.addAll(result.data!!)
                        adapter.notifyDataSetChanged()
                    }
                } else {
                    // Any code other than "200" shows the server's msg as a short toast.
                    ToastUtils.showShort(result.msg)
                }
            }
        }, true)
    }
}
