/*
 * Base screen for fragments: onAttach keeps the context, onCreateView inflates getResourceId into
 * rootView, and onViewCreated then runs initView followed by onClickLintener, so rootView is ready
 * before subclass setup. Subscriptions added through addRxApiManager are gathered and disposed in
 * onDestroy. The navigation helpers build intents from the stored context, so they work only after
 * onAttach.
 */
package com.caltezo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseFragment : Fragment() {

    /**
     * Set in onAttach and never cleared here; the helpers assert it is non-null.
     */
    protected var mContext: Context? = null
    protected var compositeDisposable: CompositeDisposable? = null
    /**
     * Reading it before onCreateView throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: View


    protected abstract fun getResourceId(): Int
    protected abstract fun initView()
    open fun onClickLintener() {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposal is tied to onDestroy, not onDestroyView, so subscriptions outlive a destroyed
        // view.
        if (compositeDisposable != null) { //存在RxJava的话，则需要操作
            if (!compositeDisposable!!.isDisposed) {
                compositeDisposable!!.dispose()
                compositeDisposable!!.clear()
                compositeDisposable = null
            }
        }
    }

    protected fun addRxApiManager(disposable: Disposable?) {
        if (disposable == null) {
            return
        }
        if (compositeDisposable == null) {
            compositeDisposable = CompositeDisposable()
        }
        compositeDisposable!!.add(disposable)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        onClickLintener()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getResourceId(), container, false)
        return rootView
    }

    fun startActivityForResult(cls: Class<*>?, requestCode: Int) {
        startActivityForResult(cls, null, requestCode)
    }


    fun startActivityForResult(cls: Class<*>?, bundle: Bundle?, requestCode: Int) {
        val intent = Intent()
        // Throws NullPointerException if called before onAttach or with a null cls.
        intent.setClass(mContext!!, cls!!)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        startActivityForResult(intent, requestCode)
    }


    /**
     * Also generates a Java overload taking only cls, which passes a null bundle.
     */
    @JvmOverloads
    fun startActivity(cls: Class<*>?, bundle: Bundle? = null) {
        val intent = Intent()
        intent.setClass(mContext!!, cls!!)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        startActivity(intent)
    }

}
