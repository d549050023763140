/*
 * Base screen for activities: onCreate can apply a translucent status bar and its text colour,
 * registers the activity with AppManager, sets the subclass's layout, then calls initView and
 * onClickListener in that order. RxJava subscriptions passed to addRxApiManager are gathered in
 * one lazily created container, which onDestroy disposes while also unregistering the activity. A
 * blocking loading popup is built on each showLoading and closed by dismissLoading.
 */
package com.caltezo

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.caltezo.utils.PhotoUtils
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Rebuilt by each showLoading that finds no popup showing; set to null in onDestroy.
     */
    private var asLoading: LoadingPopupView? = null

    abstract fun layoutId(): Int
    protected abstract fun initView()

    open fun onClickListener() {}

    /*是否全屏显示内容区域*/
    protected open fun isFullScreen(): Boolean {
        return true
    }

    /**
     * 初始化状态栏文字颜色
     */
    protected open fun initStatusBarTextColor(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both overridable hooks default to true, so by default a subclass gets the translucent
        // status bar.
        if (isFullScreen()) {
            PhotoUtils.translucentStatusBar(WeakReference(this))
            PhotoUtils.setStatusTextColor(initStatusBarTextColor(), this)
        }

        AppManager.getAppManager().addActivity(this)
        setContentView(layoutId())
        // initView runs after setContentView so the layout's views exist, and onClickListener runs
        // after initView so listeners attach to initialised views.
        initView()
        onClickListener()
    }

    private fun initLoadIng() {
        // The popup ignores back presses and outside touches, so only dismissLoading closes it; it
        // is destroyed on dismiss, hence a new one per show.
        asLoading = XPopup.Builder(this)
            .dismissOnBackPressed(false)
            .dismissOnTouchOutside(false)
            .isDestroyOnDismiss(true)
            .asLoading()
    }

    fun startActivityForResult(cls: Class<*>?, requestCode: Int) {
        startActivityForResult(cls, null, requestCode)
    }

    fun startActivityForResult(cls: Class<*>?, bundle: Bundle?, requestCode: Int) {
        val intent = Intent()
        // A null cls throws NullPointerException here; the same holds for every navigation helper
        // below.
        intent.setClass(this, cls!!)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        startActivityForResult(intent, requestCode)
    }

    fun startActivity(cls: Class<*>?, bundle: Bundle?) {
        val intent = Intent()
        intent.setClass(this, cls!!)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        startActivity(intent)
    }

    fun startActivity(cls: Class<*>?) {
        val intent = Intent()
        intent.setClass(this, cls!!)
        startActivity(intent)
    }

    private var compositeDisposable: CompositeDisposable? = null
    /**
     * Null disposables are ignored, and the container is created on the first add.
     */
    fun addRxApiManager(disposable: Disposable?) {
        if (disposable == null) {
            return
        }
        if (compositeDisposable == null) {
            compositeDisposable = CompositeDisposable()
        }
        compositeDisposable!!.add(disposable)
    }

    override fun onDestroy() {
        super.onDestroy()
        asLoading = null
        if (compositeDisposable != null) { //存在RxJava的话，则需要操作
            // Dispose and reset happen only if the container is not yet disposed; after the reset,
            // a later addRxApiManager would start a new container.
            if (!compositeDisposable!!.isDisposed) {
                compositeDisposable!!.dispose()
                compositeDisposable!!.clear()
                compositeDisposable = null
            }
        }
        // Pairs with addActivity in onCreate, so AppManager drops each activity it registered.
        AppManager.getAppManager().removeActivity(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    fun showLoading() {
        // A popup already showing is kept, so one dismissLoading still closes it.
        if (asLoading?.isShow == true) return
        initLoadIng()
        asLoading?.show()
    }

    fun dismissLoading() {
        asLoading?.run {
            // A no-op when no popup exists or it is already hidden.
            if (isShow) dismiss()
        }
    }
}
