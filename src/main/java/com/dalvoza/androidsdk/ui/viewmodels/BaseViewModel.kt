/*
 * Shared base for view models whose UI state is a LiveDataWrapper. Three setters wrap data or an
 * error with SUCCESS, ERROR or LOADING status, and each passes the wrapper to the subclass's
 * setLiveDataWrapperValue. Disposables are handled by a private CompositeDisposableHandler, and
 * onCleared clears it so that subscriptions are released when the view model is destroyed.
 */
package com.dalvoza.androidsdk.ui.viewmodels

import androidx.lifecycle.ViewModel
import com.dalvoza.androidsdk.core.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.ui.livedata.LiveDataWrapper
import com.dalvoza.androidsdk.ui.livedata.ResourceStatus
import io.reactivex.disposables.Disposable

abstract class BaseViewModel<T,W> : ViewModel(),IDisposableHandler {
    private val compositeDisposableHandler: CompositeDisposableHandler = CompositeDisposableHandler()

    override fun onCleared() {
        clearAllDisposables()
    }

    /**
     * Every wrapper built by the setters below goes through here. The base class keeps no copy of
     * it.
     */
    abstract fun setLiveDataWrapperValue(liveDataWrapper: LiveDataWrapper<T, W>)

    fun setLiveDataWrapperSuccessValue(data: T) {
        setLiveDataWrapperValue(LiveDataWrapper(status = ResourceStatus.SUCCESS,
            data = data,
            exception = null))
    }

    /**
     * The exception is nullable, so an ERROR wrapper may carry no exception at all.
     */
    fun setLiveDataWrapperException(exception : W?) {
        setLiveDataWrapperValue(LiveDataWrapper(status = ResourceStatus.ERROR,
            data = null,
            exception = exception))
    }

    fun setLiveDataWrapperLoading() {
        setLiveDataWrapperValue(LiveDataWrapper(status = ResourceStatus.LOADING,
            data = null,
            exception = null))
    }

    /**
     * Adds a disposable to the composite disposable
     */
    override fun addDisposableToCompositeDisposable(disposable: Disposable) {
        compositeDisposableHandler.addDisposableToCompositeDisposable(disposable)
    }

    /**
     * Clears all disposable added to the composite disposable
     */
    override fun clearAllDisposables() {
        compositeDisposableHandler.clearAllDisposables()
    }

    /**
     * Removes a disposable from the composite disposable
     */
    override fun removeDisposableFromCompositeDisposable(disposable: Disposable) : Boolean {
        return compositeDisposableHandler.removeDisposableFromCompositeDisposable(disposable)
    }
}
