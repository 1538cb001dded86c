/*
 * Receives the consumer disclosure fetched through the delegate, saves it to the local database
 * through a new repository, and reports success or an error message to an optional listener. The
 * subscription is added to the delegate's composite disposable on subscribe and removed after
 * either outcome.
 */
package com.dalvoza.androidsdk.delegates

import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.db.repository.ConsumerDisclosureRepository
import com.dalvoza.androidsdk.listeners.DSGetConsumerDisclosureListener
import com.dalvoza.esign.model.ConsumerDisclosure

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * Dedicated observer for isolating consumer disclosure change
 */
internal class ConsumerDisclosureObserver(private val listener: DSGetConsumerDisclosureListener?,
                                          private val delegate: DSAuthenticationDelegate) : SingleObserver<ConsumerDisclosure> {

    var consumerDisclosureDisposable: Disposable? = null

    override fun onSuccess(consumerDisclosure: ConsumerDisclosure) {
        val dbRepository =  ConsumerDisclosureRepository()
        // Saving starts before the listener is told of success, and a null listener still gets the
        // disclosure stored.
        dbRepository.saveConsumerDisclosureToDb(consumerDisclosure)
        listener?.onSuccess()
        consumerDisclosureDisposable?.let {
            delegate.removeDisposableFromCompositeDisposable(it)
        }
    }

    override fun onSubscribe(disposable: Disposable) {
        consumerDisclosureDisposable = disposable
        delegate.addDisposableToCompositeDisposable(disposable)
    }

    override fun onError(exception: Throwable) {
        DSMLog.e(DSAuthenticationDelegate.TAG, "error in fetching consumer disclosure ${exception.message}", exception)
        // The error reaches the listener as a plain string with the throwable's message appended,
        // which reads "null" when the exception has no message.
        listener?.onError("Error in fetching consumer disclosure ${exception.message}")
        consumerDisclosureDisposable?.let {
            delegate.removeDisposableFromCompositeDisposable(it)
        }
    }
}
