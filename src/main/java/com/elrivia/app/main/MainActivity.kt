/*
 * Hosts four bottom-navigation tabs in the flMain container. Both the listener and initView go
 * through addFragment, which hides lastFragment and shows the chosen fragment. The caller then
 * records that fragment in lastFragment. The home fragment is created eagerly; the other three are
 * created on first selection and then reused, so each tab keeps its state while hidden.
 */
package com.elrivia.app.main

import android.content.pm.PackageManager
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.elrivia.app.R
import com.elrivia.app.home.HomeFragment
import com.elrivia.app.message.KFSBFragment
import com.elrivia.app.mine.FaXianFragment
import com.elrivia.app.mine.MineFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : BaseActivity()  {

    private val waitTime :Long = 2000
    /**
     * The fragment currently shown. addFragment dereferences it with !!, so it must be set before
     * the first switch.
     */
    private var lastFragment : Fragment ?= null
    private var touchTime : Long = 0
    private var homeFragment  : HomeFragment = HomeFragment()
    private var kfsbFragment : Fragment ?= null
    private var fxFragment : Fragment ?= null
    private var mineFragment : Fragment ?= null

    /**
     * Each branch returns true so the item is marked selected. An unknown item id returns false
     * and leaves the current fragment visible.
     */
    private val onNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home -> {
                    addFragment(homeFragment)
                    lastFragment = homeFragment
                    return true
                }
                R.id.navigation_khsb -> {
                    if (kfsbFragment == null){
                        kfsbFragment = KFSBFragment()
                    }
                    addFragment(kfsbFragment!!)
                    lastFragment = kfsbFragment
                    return true
                }
                R.id.navigation_faxian -> {
                    if (fxFragment == null){
                        fxFragment = FaXianFragment()
                    }
                    addFragment(fxFragment!!)
                    lastFragment = fxFragment
                    return true
                }
                R.id.navigation_my -> {
                    if (mineFragment == null){
                        mineFragment = MineFragment()
                    }
                    addFragment(mineFragment!!)
                    lastFragment = mineFragment
                    return true
                }
            }
            return false
        }
    }

    override fun layoutId(): Int {
        return R.layout.activity_main
    }

    /**
     * lastFragment is set before addFragment because addFragment hides it first and would throw on
     * null.
     */
    override fun initView() {
        findViewById<BottomNavigationView>(R.id.design_navigation_view).setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        lastFragment = homeFragment
        addFragment(homeFragment)

    }

    /**
     * Fragments are hidden instead of replaced, so their views survive tab switches, and isAdded
     * stops the same instance being added twice. Reselecting the current tab hides and shows the
     * same fragment in one transaction.
     */
    private fun addFragment(fragment : Fragment){
        val ft : FragmentTransaction = supportFragmentManager.beginTransaction()
        ft.hide(lastFragment!!)
        if (!fragment.isAdded){
            ft.add(R.id.flMain, fragment)
        }
        ft.show(fragment).commitAllowingStateLoss()
    }

    /**
     * Example: a press at 10 000 ms stores touchTime and shows the toast. A second press at 11 500
     * ms gives 1 500 < 2 000 and finishes every activity. One at 12 500 ms instead restarts the
     * window.
     */
    override fun onBackPressed() {
        val now = System.currentTimeMillis()
        val timeLong = now - touchTime
        if (timeLong < waitTime) {
            AppManager.getAppManager().finishAllActivity()
        } else {
            touchTime = now
            ToastUtils.showShort("再按一次退出程序")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 0) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ToastUtils.showShort("权限已开启,请重试...")
            } else {
                ToastUtils.showShort("请开启权限，谢谢配合！")
            }
        }
    }

}
