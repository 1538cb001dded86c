/*
 * Contract for tracking RxJava disposables so that subscriptions can be added, removed, or cleared
 * together.
 */
package com.dalvoza.androidsdk.core.disposables

import io.reactivex.disposables.Disposable

interface IDisposableHandler {
    fun addDisposableToCompositeDisposable(disposable: Disposable)
    fun clearAllDisposables()
    fun removeDisposableFromCompositeDisposable(disposable: Disposable): Boolean
}
