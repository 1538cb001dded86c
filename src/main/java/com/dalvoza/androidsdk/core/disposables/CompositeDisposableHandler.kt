/*
 * Implements IDisposableHandler by delegating each call to a single RxJava CompositeDisposable
 * that the handler owns.
 */
package com.dalvoza.androidsdk.core.disposables

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class CompositeDisposableHandler : IDisposableHandler {
    private val compositeDisposable = CompositeDisposable()

    override fun addDisposableToCompositeDisposable(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    /**
     * clear() disposes every held disposable and leaves the container usable for later additions.
     */
    override fun clearAllDisposables() {
        compositeDisposable.clear()
    }

    /**
     * Returns true only if the disposable was held; RxJava's remove also disposes it.
     */
    override fun removeDisposableFromCompositeDisposable(disposable: Disposable): Boolean {
        return compositeDisposable.remove(disposable)
    }
}
