/*
 * Shows two guide images sized to the screen width, each of which opens HelpActivity with its own
 * fixed URL in the "url" extra. initView sizes both images, and onClickListener attaches the
 * handlers that open the pages.
 */
package com.elrivia.app.mine

import android.content.Intent
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.utils.clickWithTrigger
import com.elrivia.app.R
import kotlinx.android.synthetic.main.activity_help_list.*

/**
 * 使用指南
 */
class HelpListActivity : BaseActivity() {
    override fun initView() {
        btbv.setBarTitle("使用指南").backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(this)
        }

        val screenWidth = ScreenUtils.getScreenWidth()
        // Example: a 1080 px wide screen where 20dp is 60 px gives a width of 1020, and the
        // 994:317 ratio then gives 1020 * 317 / 994 = 325 px of height after integer division.
        val imageWidth = screenWidth - SizeUtils.dp2px(20f)
        // 按图片宽高比 994:317 计算高度
        val imageHeight = imageWidth * 317 / 994

        // The params are changed in place and then assigned back, so the view lays itself out
        // again with the new size.
        val params1 = ivyctx.layoutParams

        params1.width = imageWidth
        params1.height = imageHeight
        ivyctx.layoutParams = params1

        val params2 = ivycxd.layoutParams
        params2.width = imageWidth
        params2.height = imageHeight
        ivycxd.layoutParams = params2
    }

    override fun onClickListener() {
        super.onClickListener()
        // Both images share the same size and flow and differ only in the URL passed on.
        ivyctx.clickWithTrigger {
            val intent = Intent(this, HelpActivity::class.java)
            intent.putExtra("url","https://t.1yb.co/Ct5z")
            startActivity(intent)
        }

        ivycxd.clickWithTrigger {
            val intent = Intent(this, HelpActivity::class.java)
            intent.putExtra("url","https://t.1yb.co/E3Go")
            startActivity(intent)
        }
    }

    override fun layoutId(): Int {
        return R.layout.activity_help_list
    }

}
