package com.caltezo.network.network

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Observer that hands the subscription, the answer and any failure on to the three methods below.
 */
abstract class RxSubscriber<T> : Observer<T> {
    override fun onSubscribe(d: Disposable) = addDisposable(d)

    override fun onNext(t: T) = onSuccess(t)

    override fun onError(e: Throwable) = onFail(e as? ApiException ?: ApiException(e))

    override fun onComplete() {}

    protected abstract fun addDisposable(d: Disposable?)

    protected abstract fun onSuccess(t: T)

    protected abstract fun onFail(e: ApiException?)
}
