/*
 * Bottom popup that requests a doctor list from the server as soon as it is created and lets the
 * user pick at most one doctor from a collapsible list. Tapping the header shows or hides the list
 * and swaps the arrow icon. Picking an item copies its consultCode into doctorCode and shows that
 * code under the header. The bind button passes doctorCode to OnBindListener.onBind, but shows a
 * toast and stays open while the code is empty. isOpen and doctorCode are shared by the header,
 * item and bind click handlers.
 */
package com.caltezo.dialog

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.bean.Doctor
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.lxj.xpopup.core.BottomPopupView
import com.zhongding.commonlibrary.R
import kotlinx.android.synthetic.main.dialog_dev_view.view.*

class DevViewDialog(
    mContext: Context,
    private var onBindListener: OnBindListener
) : BottomPopupView(mContext) {
    // Tracks whether the doctor list is shown. A header tap flips it, and a selection resets it to
    // false.
    private var isOpen: Boolean = false
    private var mContext: Context = mContext
    // Consult code of the chosen doctor. An empty value means no choice, and the bind button
    // checks for that.
    private var doctorCode: String = ""
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_dev_view
    }

    override fun onCreate() {
        super.onCreate()
        // The request starts here, so the list has no adapter until the response arrives.
        queryConsultCode()
        tvBind.clickWithTrigger {
            // An empty code covers both never picking a doctor and deselecting one.
            if (doctorCode.isEmpty()) {
                ToastUtils.showShort("请选择")
                return@clickWithTrigger
            }
            dismiss()
            onBindListener.onBind(doctorCode)
        }
        ivClose.clickWithTrigger {
            dismiss()
        }
        tvDoctor.clickWithTrigger {
            isOpen = !isOpen
            if (isOpen) rvDoctor.visibility = View.VISIBLE else rvDoctor.visibility = View.GONE
            ivState(isOpen)
        }
    }

    /**
     * 根据展开状态切换箭头图标
     */
    private fun ivState(isOpen: Boolean) {
        if (isOpen) {
            ivState.setImageResource(R.mipmap.icon_black_down)
        } else {
            ivState.setImageResource(R.mipmap.icon_right)
        }
    }

    private fun initAdapter(mData: List<Doctor>) {
        rvDoctor.layoutManager = LinearLayoutManager(mContext)
        val adapter = object :
            MultiLayoutRecyclerAdapter<Doctor>(R.layout.doctor, mContext, mData) {
            override fun onBindBodyView(
                holder: MultiLayoutViewHolder?,
                data: Doctor,
                realPosition: Int
            ) {

                // The holder and its views are nullable and accessed null-safely, so a missing
                // view leaves that row's text unchanged.
                val tvDoctorName = holder?.getView(R.id.tvDoctorName) as TextView?
                val tvHostory = holder?.getView(R.id.tvHostory) as TextView?
                tvDoctorName?.text = data.doctorName ?: ""
                tvHostory?.text = data.hospitalName ?: ""
                // Selected rows colour both texts with one highlight colour, and other rows fall
                // back to two separate colours.
                if (data.isSelect) {
                    tvDoctorName?.setTextColor(Color.parseColor("#00A1FF"))
                    tvHostory?.setTextColor(Color.parseColor("#00A1FF"))
                } else {
                    tvDoctorName?.setTextColor(Color.parseColor("#303030"))
                    tvHostory?.setTextColor(Color.parseColor("#666769"))
                }
            }
        }
        rvDoctor.adapter = adapter
        adapter.setmAdapterItemClickListener(object :
            MultiLayoutRecyclerAdapter.AdapterItemClickListener<Any> {
            override fun adapterItemClick(o: Any?, i: Int) {
                // Every flag is cleared before the clicked one is toggled, so at most one doctor
                // is ever marked selected.
                for (doctor in mData) {
                    doctor.isSelect = false
                }
                mData[i].isSelect = !mData[i].isSelect
                if (mData[i].isSelect) {
                    tvDoctor.text =  mData[i].doctorName
                    isOpen = false
                    tvDoctorNum.visibility = View.VISIBLE
                    ivState(isOpen)
                    // INVISIBLE keeps the list's space in the layout, unlike the GONE used by the
                    // header toggle.
                    rvDoctor.visibility = View.INVISIBLE
                    doctorCode = mData[i].consultCode
                } else {
                    tvDoctorNum.visibility = View.GONE
                    tvDoctor.text = ""
                    doctorCode = ""
                }
                // The label is rebuilt from doctorCode, so picking a doctor whose consultCode is
                // A1 ends the text with A1.
                tvDoctorNum.text = "咨询代码：$doctorCode"
                // A full refresh redraws every row, so the previously selected row loses its
                // highlight colour.
                adapter.notifyDataSetChanged()
            }

        })


    }

    // Fetches the doctor list. Result code "200" builds the adapter from the data, and any other
    // code shows the server's message as a toast.
    private fun queryConsultCode() {
        val observable = RetrofitUtils.getInstance().queryConsultCode()
        val initUtils = HttpUtils.initUtils()
        initUtils.method(observable, object : ResultCallBack<HttpReslut<List<Doctor>>>() {
            override fun returnBody(result: HttpReslut<List<Doctor>>) {
                if ("200" == result.code) {
                    val data = result.data
                    initAdapter(data)
                } else {
                    ToastUtils.showShort(result.msg)
                }
            }
        }, false)
    }

    interface OnBindListener {
        fun onBind(code: String)
    }
}
