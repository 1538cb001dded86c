package com.dalvoza.androidsdk.disposables

import io.reactivex.disposables.Disposable

/**
 * Remove returns true only if the disposable was held; CompositeDisposable also disposes it.
 */
interface IDisposableHandler {

    // Adds a Disposable to the CompositeDisposable
    fun addDisposableToCompositeDisposable(disposable: Disposable)

    // Clears all disposables inside the CompositeDisposable
    fun clearAllDisposables()

    // Removes a Disposable from the CompositeDisposable
    fun removeDisposableFromCompositeDisposable(disposable: Disposable): Boolean
}
