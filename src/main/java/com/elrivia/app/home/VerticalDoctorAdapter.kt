/*
 * Binds one Doctor to each row of a vertical list, filling the avatar and profile text and styling
 * the follow button from followType. Each row wires three tap targets. The free-consult label and
 * the whole item both open DoctorInfoActivity, passing the Doctor as an extra keyed by that
 * activity's class name. The follow button passes the Doctor to HomeFragment.followStatus.
 */
package com.elrivia.app.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

import com.caltezo.bean.Doctor
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R

class VerticalDoctorAdapter(
    private val fragment: HomeFragment,
    mLayoutId: Int,
    context: Context,
    mData: List<Doctor>
) : MultiLayoutRecyclerAdapter<Doctor>(mLayoutId, context, mData) {


    override fun onBindBodyView(holder: MultiLayoutViewHolder, data: Doctor, realPosition: Int) {

        holder.setImageUrl(R.id.ivDoctor, data.avatar, R.mipmap.icon_logo)
        // Unlike job and hospital, a null name is replaced with an empty string before binding.
        holder.setViewText(R.id.tvDoctorName,  data.name?:"")
        holder.setViewText(R.id.tvJob, data.job)
        holder.setViewText(R.id.tvDepartment, data.department?:"暂无")
        holder.setViewText(R.id.tvHospital, data.hospital)
        val tvFollow = holder.getView(R.id.tvFollow) as TextView
        //判断是否关注  0没关注
        if ("0" == data.followType) {
            tvFollow.text = "+ 关注"

            tvFollow.setBackgroundResource(R.drawable.shape_1cee4724_5_bg)
            tvFollow.setTextColor(Color.parseColor("#FF6E0E"))

        } else {
            tvFollow.text = "已关注"
            tvFollow.setBackgroundResource(R.drawable.shape_f3f6fa_30_bg)
            tvFollow.setTextColor(Color.parseColor("#D2D5D9"))
        }
        // This label is fixed text and does not depend on the Doctor, but it is still set on every
        // bind.
        holder.setViewText(R.id.tvFreeAsk, "免费咨询")
        (holder.getView(R.id.tvFreeAsk) as TextView).clickWithTrigger {
            val intent = Intent(fragment.activity, DoctorInfoActivity::class.java)
            intent.putExtra(DoctorInfoActivity::class.java.name, data)
            fragment.startActivity(intent)
        }
        (holder.getView(R.id.tvFollow) as TextView).clickWithTrigger {
            //关注/取消关注接口

            fragment.followStatus(data)
        }

        //跳转详情页
        (holder.getView(R.id.llItem) as LinearLayout).clickWithTrigger {
            // This builds the same intent as the free-consult listener, so both extra keys must
            // stay matched to what DoctorInfoActivity reads.
            val intent = Intent(fragment.activity, DoctorInfoActivity::class.java)
            intent.putExtra(DoctorInfoActivity::class.java.name, data)
            fragment.startActivity(intent)
        }
    }

}
