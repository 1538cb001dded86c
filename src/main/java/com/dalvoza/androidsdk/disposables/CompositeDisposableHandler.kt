package com.dalvoza.androidsdk.disposables

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class CompositeDisposableHandler : IDisposableHandler {

    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    // Adds a Disposable to the CompositeDisposable
    override fun addDisposableToCompositeDisposable(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    // Clears all disposables inside the CompositeDisposable
    override fun clearAllDisposables() {
        // clear() disposes every held disposable yet leaves the container usable, so disposables
        // added afterwards are tracked normally rather than disposed at once.
        compositeDisposable.clear()
    }

    // Removes a Disposable from the CompositeDisposable
    override fun removeDisposableFromCompositeDisposable(disposable: Disposable) = compositeDisposable.remove(disposable)
}
