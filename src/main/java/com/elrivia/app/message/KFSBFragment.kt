/*
 * Shows three lists of doctors: recommended doctors in a horizontal strip, a paged main list, and
 * recently consulted doctors. Each list is filled by its own network request. A
 * pull-to-refresh/load-more layout reloads them. Every row has a follow button that calls
 * `followStatus`, which flips the doctor's `followType` and redraws all three lists. The adapters
 * must exist before any request replies, because each reply updates its backing list and then
 * notifies the matching adapter.
 */
package com.elrivia.app.message

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.BaseFragment
import com.caltezo.bean.Doctor
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.BackTitleBarView
import com.elrivia.app.R
import com.elrivia.app.home.DoctorInfoActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

import io.reactivex.Observable


/**
 * Each list has its own adapter. Each adapter wraps one of the `m*Data` lists below, so the
 * network callbacks change a list in place and then notify its adapter.
 */
class KFSBFragment : BaseFragment() {


    /**
     * These are `lateinit` and are assigned in `initHAdapter`, `initVAdapter` and `initFAdapter`.
     * Touching one before its init method runs throws `UninitializedPropertyAccessException`.
     */
    private lateinit var adapterH: MultiLayoutRecyclerAdapter<Doctor>
    private lateinit var adapterV: MultiLayoutRecyclerAdapter<Doctor>
    private lateinit var adapterF: MultiLayoutRecyclerAdapter<Doctor>
    /**
     * The adapters keep these exact list instances, so refreshes use `clear`/`addAll` and never
     * reassign the fields. Reassigning would leave the adapter drawing the old list.
     */
    private var mHData: ArrayList<Doctor> = ArrayList()
    private var mVData: ArrayList<Doctor> = ArrayList()
    private var mFData: ArrayList<Doctor> = ArrayList()
    /**
     * This is the 1-based page number sent by `initDoctorList`. Load-more raises it by one and
     * refresh sets it back to 1, so repeated load-more gestures go 1, 2, 3.
     */
    private var page = 1

    override fun getResourceId(): Int {
        return R.layout.fragment_kfsb
    }

    override fun initView() {
        val bbv = rootView.findViewById<BackTitleBarView>(R.id.btbv)
        bbv.setBarTitle("健康咨询")
        // The back arrow is hidden. The right-hand icon is shown and opens `ConversationActivity`.
        bbv.backImg.visibility = View.INVISIBLE
        bbv.getIvRight().setImageResource(R.mipmap.icon_msg_false)
        bbv.getIvRight().visibility = View.VISIBLE
        bbv.getIvRight().clickWithTrigger {
            startActivity(ConversationActivity::class.java)
        }
        // The three adapters are built before `initDoctor` starts the requests, because each reply
        // calls `notifyDataSetChanged` on one of them.
        initHAdapter()
        initVAdapter()
        initFAdapter()
        initDoctor()
    }

    /**
     * Starts three independent requests, so their replies can arrive in any order. Each reply
     * touches only its own list.
     */
    private fun initDoctor() {
        initfamousDoctor() //推荐名医
        initDoctorList()//医生列表
        initFDoctorList()//最近咨询
    }

    private fun initHAdapter() {
        // This horizontal card list for recommended doctors uses `item_doctor_h`.
        adapterH = object :
            MultiLayoutRecyclerAdapter<Doctor>(R.layout.item_doctor_h, activity, mHData) {
            override fun onBindBodyView(
                multiLayoutViewHolder: MultiLayoutViewHolder,
                data: Doctor,
                position: Int
            ) {
                multiLayoutViewHolder.setImageUrl(R.id.ivDoctor, data.avatar, R.mipmap.icon_logo)
                multiLayoutViewHolder.setViewText(R.id.tvDoctor, data.name)
                multiLayoutViewHolder.setViewText(R.id.tvDoctorF, data.job)
                // A null department is shown as "暂无".
                multiLayoutViewHolder.setViewText(R.id.tvProject, data.department ?: "暂无")
                multiLayoutViewHolder.setViewText(R.id.tvHos, data.hospital)
                val tv = multiLayoutViewHolder.getView<TextView>(R.id.tvF)
                // In this list a `followType` of "1" draws the grey `shape_follow_false` button.
                // Any other value, null included, draws the white-text `shape_follow_true` button.
                if ("1" == data.followType) {
                    tv.setBackgroundResource(R.drawable.shape_follow_false)
                    tv.setTextColor(Color.parseColor("#D2D5D9"))
                } else {
                    tv.setBackgroundResource(R.drawable.shape_follow_true)
                    tv.setTextColor(Color.parseColor("#ffffff"))
                }
                multiLayoutViewHolder.setViewText(R.id.tvDes, data.doctorintroduce)
                multiLayoutViewHolder.getView<RelativeLayout>(R.id.rlDoctor).clickWithTrigger {
                    val intent = Intent(activity, DoctorInfoActivity::class.java)
                    // DoctorInfoActivity must read the extra under its own class name as the key.
                    intent.putExtra(DoctorInfoActivity::class.java.name, data)
                    startActivity(intent)
                }
                // The follow button toggles the state through `followStatus`. It does not open the
                // detail screen.
                multiLayoutViewHolder.getView<TextView>(R.id.tvF).clickWithTrigger {
                    followStatus(data)
                }
            }
        }
        // Only this list is horizontal. The other two use the default vertical
        // `LinearLayoutManager`.
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rootView.findViewById<RecyclerView>(R.id.rvDoctorH).layoutManager = layoutManager
        rootView.findViewById<RecyclerView>(R.id.rvDoctorH).adapter = adapterH
    }

    private fun initVAdapter() {
        // This vertical main list uses `item_doctor_v` and is paged by `page`.
        adapterV = object :
            MultiLayoutRecyclerAdapter<Doctor>(R.layout.item_doctor_v, activity, mVData) {
            override fun onBindBodyView(
                multiLayoutViewHolder: MultiLayoutViewHolder,
                data: Doctor,
                position: Int
            ) {
                multiLayoutViewHolder.setImageUrl(R.id.ivDoctor, data.avatar, R.mipmap.icon_logo)
                // A null name becomes an empty string before it is shown.
                multiLayoutViewHolder.setViewText(R.id.tvDoctor, data.name ?: "")
                multiLayoutViewHolder.setViewText(R.id.tvDoctorF, data.job)
                multiLayoutViewHolder.setViewText(R.id.tvProject, data.department ?: "暂无")
                multiLayoutViewHolder.setViewText(R.id.tvHos, data.hospital)
                val tv = multiLayoutViewHolder.getView<TextView>(R.id.tvF)
                // In this list "0" gets the orange style. Any other value, "1" or null included,
                // gets the grey style.
                if ("0" == data.followType) {
                    tv.setBackgroundResource(R.drawable.shape_1cee4724_5_bg)
                    tv.setTextColor(Color.parseColor("#FF6E0E"))
                } else {
                    tv.setBackgroundResource(R.drawable.shape_f3f6fa_30_bg)
                    tv.setTextColor(Color.parseColor("#D2D5D9"))
                }
                multiLayoutViewHolder.setViewText(R.id.tvFree, "免费咨询")

                // Tapping either the "免费咨询" label or the whole row opens `DoctorInfoActivity` with
                // the same extra.
                multiLayoutViewHolder.getView<TextView>(R.id.tvFree).clickWithTrigger {
                    val intent = Intent(activity, DoctorInfoActivity::class.java)
                    intent.putExtra(DoctorInfoActivity::class.java.name, data)
                    startActivity(intent)
                }

                multiLayoutViewHolder.getView<LinearLayout>(R.id.llItem).clickWithTrigger {
                    val intent = Intent(activity, DoctorInfoActivity::class.java)
                    intent.putExtra(DoctorInfoActivity::class.java.name, data)
                    startActivity(intent)
                }

                multiLayoutViewHolder.getView<TextView>(R.id.tvF).clickWithTrigger {
                    //关注按钮
                    followStatus(data)
                }

            }
        }
        val layoutManager = LinearLayoutManager(activity)
        rootView.findViewById<RecyclerView>(R.id.rvDoctorV).layoutManager = layoutManager
        rootView.findViewById<RecyclerView>(R.id.rvDoctorV).adapter = adapterV
    }

    private fun initFAdapter() {
        // Uses the same `item_doctor_v` layout as the main list, but shows the extra `tvfZiXun`
        // marker on every bind.
        adapterF = object :
            MultiLayoutRecyclerAdapter<Doctor>(R.layout.item_doctor_v, activity, mFData) {
            override fun onBindBodyView(
                multiLayoutViewHolder: MultiLayoutViewHolder,
                data: Doctor,
                position: Int
            ) {
                multiLayoutViewHolder.getView<TextView>(R.id.tvfZiXun).visibility =
                    View.VISIBLE //最近咨询
                multiLayoutViewHolder.setImageUrl(R.id.ivDoctor, data.avatar, R.mipmap.icon_logo)
                multiLayoutViewHolder.setViewText(R.id.tvDoctor, data.name ?: "")
                multiLayoutViewHolder.setViewText(R.id.tvDoctorF, data.job)
                multiLayoutViewHolder.setViewText(R.id.tvProject, data.department ?: "暂无")
                multiLayoutViewHolder.setViewText(R.id.tvHos, data.hospital)
                val tv = multiLayoutViewHolder.getView<TextView>(R.id.tvF)
                // The follow-button colours follow the same "0"/other rule as the main list.
                if ("0" == data.followType) {
                    tv.setBackgroundResource(R.drawable.shape_1cee4724_5_bg)
                    tv.setTextColor(Color.parseColor("#FF6E0E"))
                } else {
                    tv.setBackgroundResource(R.drawable.shape_f3f6fa_30_bg)
                    tv.setTextColor(Color.parseColor("#D2D5D9"))
                }
                multiLayoutViewHolder.setViewText(R.id.tvFree, "免费咨询")
                multiLayoutViewHolder.getView<TextView>(R.id.tvFree).clickWithTrigger {
                    val intent = Intent(activity, DoctorInfoActivity::class.java)
                    intent.putExtra(DoctorInfoActivity::class.java.name, data)
                    startActivity(intent)
                }
                multiLayoutViewHolder.getView<LinearLayout>(R.id.llItem).clickWithTrigger {
                    val intent = Intent(activity, DoctorInfoActivity::class.java)
                    intent.putExtra(DoctorInfoActivity::class.java.name, data)
                    startActivity(intent)
                }
                multiLayoutViewHolder.getView<TextView>(R.id.tvF).clickWithTrigger {
                    //关注
                    followStatus(data)
                }
            }
        }
        val layoutManager = LinearLayoutManager(activity)
        rootView.findViewById<RecyclerView>(R.id.rvDoctorF).layoutManager = layoutManager
        rootView.findViewById<RecyclerView>(R.id.rvDoctorF).adapter = adapterF

    }

    /**
     * Registers the refresh and load-more handlers on `srl`.
     */
    override fun onClickLintener() {
        super.onClickLintener()

        // `view!!` throws if the fragment has no view yet, so this must run after the view is
        // created.
        view!!.findViewById<SmartRefreshLayout>(R.id.srl)
            .setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
                override fun onLoadMore(refreshLayout: RefreshLayout) {
                    // Load-more requests only the main list. It sends the fixed "10" argument and
                    // the raised page, and the reply is appended because `page` is no longer 1.
                    page++
                    initDoctorList()
                    // The spinner closes after 2000 ms whether or not the request has replied.
                    refreshLayout.layout.postDelayed({ refreshLayout.finishLoadMore() }, 2000)
                }

                override fun onRefresh(refreshLayout: RefreshLayout) {
                    // `page` is reset before `initDoctor`, so the main-list and recent-list
                    // callbacks see `page == 1` and clear their lists before adding.
                    page = 1
                    initDoctor()
                    refreshLayout.layout.postDelayed({ refreshLayout.finishRefresh() }, 2000)

                }

            })
    }

    /**
     * Replaces the recommended list only when the reply is "200" with non-empty data. A null or
     * empty list keeps the old rows, and any other code shows the server's `msg` as a toast.
     */
    private fun initfamousDoctor() {
        val famousDoctor =
            RetrofitUtils.getInstance().famousDoctor(SPUtils.getInstance().getString("userId"))
        HttpUtils.initUtils().method(famousDoctor, object : ResultCallBack<HttpReslut<List<Doctor>>>(){
            override fun returnBody(listHttpReslut: HttpReslut<List<Doctor>>) {
                if ("200" == listHttpReslut.code) {
                    if (listHttpReslut.data !=null && listHttpReslut.data!!.isNotEmpty()) {
                        mHData.clear()
                        mHData.addAll(listHttpReslut.data!!)
                        adapterH.notifyDataSetChanged()
                    }
                } else {
                    ToastUtils.showShort(listHttpReslut.msg)
                }
            }
        },false)
    }

    /**
     * Fetches one page of the main list for the stored `userId`.
     */
    private fun initDoctorList() {
        val doctorList = RetrofitUtils.getInstance().doctorList(
            SPUtils.getInstance().getString("userId"),
            "10",
            page.toString()
        )
        HttpUtils.initUtils().method(doctorList, object : ResultCallBack<HttpReslut<List<Doctor>>>(){
            override fun returnBody(listHttpReslut: HttpReslut<List<Doctor>>) {
                if ("200" == listHttpReslut.code) {
                    if (listHttpReslut.data !=null && listHttpReslut.data!!.isNotEmpty()) {
                        // `page` is read when the reply arrives, not when the request was sent.
                        // Only page 1 clears before appending, and an empty page leaves the list
                        // unchanged.
                        if (page == 1) {
                            mVData.clear()
                        }
                        mVData.addAll(listHttpReslut.data!!)
                        adapterV.notifyDataSetChanged()
                    }
                } else {
                    ToastUtils.showShort(listHttpReslut.msg)
                }
            }
        },true)

    }

    /**
     * Chooses the call from the current state: "1" sends `cancelConcerns`, and anything else
     * (including null) sends `concerns`. Both pass the stored `userId` and the doctor's
     * `doctorId`.
     */
    internal fun followStatus(item: Doctor) {
        var observable: Observable<HttpReslut<Any>>
        observable = if ("1" == item.followType) {
            RetrofitUtils.getInstance().cancelConcerns(
                SPUtils.getInstance().getString("userId"),
                item.doctorId
            )
        } else {
            RetrofitUtils.getInstance()
                .concerns(SPUtils.getInstance().getString("userId"), item.doctorId)
        }
        HttpUtils.initUtils().method(observable, object : ResultCallBack<HttpReslut<Any>>() {
            override fun returnBody(httpReslut: HttpReslut<Any>) {
                // `followType` changes only on a "200" reply. Otherwise it stays as it was and the
                // server's `msg` is shown.
                if ("200" == httpReslut.code) {
                    // For example, a doctor with "0" gets `concerns`, becomes "1" and shows
                    // "关注成功". A doctor with "1" gets `cancelConcerns`, becomes "0" and shows
                    // "取消关注".
                    if ("1" != item.followType) {
                        // The Doctor is changed in place, so the next bind redraws its button. The
                        // notify calls below rebind the three lists at once.
                        item.followType = "1"
                        ToastUtils.showShort("关注成功")
                    } else {
                        item.followType = "0"
                        ToastUtils.showShort("取消关注")
                    }
                    // All three adapters are notified because the button may have been tapped in
                    // any of the three lists.
                    adapterH.notifyDataSetChanged()
                    adapterV.notifyDataSetChanged()
                    adapterF.notifyDataSetChanged()
                } else {
                    ToastUtils.showShort(httpReslut.msg)
                }
            }

        })
    }

    /**
     * Loads recently consulted doctors. It runs from `initDoctor` (at start and on refresh) and
     * not from load-more.
     */
    private fun initFDoctorList() {
        //最近咨询
        val recentConsultation =
            RetrofitUtils.getInstance().recentConsultation(SPUtils.getInstance().getString("userId"))
        HttpUtils.initUtils().method(recentConsultation, object : ResultCallBack<HttpReslut<List<Doctor>>>(){
            override fun returnBody(listHttpReslut: HttpReslut<List<Doctor>>) {
                if ("200" == listHttpReslut.code) {
                    if (listHttpReslut.data !=null && listHttpReslut.data!!.isNotEmpty()) {
                        // It clears only when `page` is 1, and a null or empty reply leaves the
                        // current rows in place.
                        if (page == 1) {
                            mFData.clear()
                        }
                        mFData.addAll(listHttpReslut.data!!)
                        adapterF.notifyDataSetChanged()
                    }
                } else {
                    ToastUtils.showShort(listHttpReslut.msg)
                }
            }
        },false)
    }

}
