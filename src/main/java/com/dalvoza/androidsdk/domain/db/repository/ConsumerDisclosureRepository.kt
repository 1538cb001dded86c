package com.dalvoza.androidsdk.domain.db.repository

import com.dalvoza.androidsdk.core.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.db.dao.ConsumerDisclosureDao
import com.dalvoza.androidsdk.domain.db.models.DbConsumerDisclosure
import com.dalvoza.androidsdk.domain.dto.ConsumerDisclosureDto
import com.dalvoza.androidsdk.domain.listeners.GetConsumerDisclosureListener
import com.dalvoza.androidsdk.exceptions.DSConsumerDisclosureException
import com.dalvoza.esign.model.ConsumerDisclosure
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * A repository class providing the mechanism to deal with consumer disclosure entities.
 *
 * This class abstracts interaction with consumer disclosure in the DB house.
 *
 */
class ConsumerDisclosureRepository : IDisposableHandler by CompositeDisposableHandler() {

    /**
     * Store the Consumer Disclosure data after transformation into our SDK format.
     *
     * @param consumerDisclosure     The consumer disclosure data to save in DB.
     */
    fun saveConsumerDisclosureToDb(consumerDisclosure: ConsumerDisclosure) {
        with(getConsumerDisclosureDao()) {
            // Clear the table before inserting so it holds only the latest disclosure, since
            // readers use the first row only. If the DAO is null, both calls are skipped and
            // nothing is saved, with no error.
            this?.deleteConsumerDisclosure()
            // The yes/no fields arrive as strings. toBoolean gives true only for "true" in any
            // case, so "True" becomes true, while "yes" or "1" become false. A null string stays
            // null.
            val consumerDisclosureObj = DbConsumerDisclosure(
                accountEsignId = consumerDisclosure.accountEsignId,
                companyName = consumerDisclosure.companyName,
                companyPhone = consumerDisclosure.companyPhone,
                withdrawEmail = consumerDisclosure.withdrawEmail,
                withdrawalByEmail = consumerDisclosure.withdrawByEmail?.toBoolean(),
                withdrawByPhone = consumerDisclosure.withdrawByPhone?.toBoolean(),
                withdrawByMail = consumerDisclosure.withdrawByMail?.toBoolean(),
                withdrawAddressLine1 = consumerDisclosure.withdrawAddressLine1,
                withdrawAddressLine2 = consumerDisclosure.withdrawAddressLine2,
                withdrawCity = consumerDisclosure.withdrawCity,
                withdrawState = consumerDisclosure.withdrawState,
                withdrawPostalCode = consumerDisclosure.withdrawPostalCode,
                withdrawConsequences = consumerDisclosure.withdrawConsequences,
                withdrawOther = consumerDisclosure.withdrawOther,
                withdrawPhone = consumerDisclosure.withdrawPhone,
                changeEmail = consumerDisclosure.changeEmail,
                changeEmailOther = consumerDisclosure.changeEmailOther,
                copyCostPerPage = consumerDisclosure.copyCostPerPage,
                copyRequestEmail = consumerDisclosure.copyRequestEmail,
                copyFeeCollectionMethod = consumerDisclosure.copyFeeCollectionMethod,
                custom = consumerDisclosure.custom?.toBoolean(),
                pdfId = consumerDisclosure.pdfId,
                enableEsign = consumerDisclosure.enableEsign?.toBoolean(),
                languageCode = consumerDisclosure.languageCode,
                esignAgreement = consumerDisclosure.esignAgreement,
                esignText = consumerDisclosure.esignText,
                allowCDWithdraw = consumerDisclosure.allowCDWithdraw?.toBoolean(),
                useConsumerDisclosureWithinAccount= consumerDisclosure.useConsumerDisclosureWithinAccount?.toBoolean()
            )
            this?.insertConsumerDisclosure(consumerDisclosureObj)
        }
    }

    /**
     * Retrieve the ConsumerDisclosure model as a single from the DB.
     * @return The consumer disclosure.
     * @see ConsumerDisclosureDao.getConsumerDisclosure
     */
    fun getConsumerDisclosure(): Single<List<DbConsumerDisclosure>> {
        // A missing DAO becomes an error Single rather than null, so callers always get a Single
        // to subscribe to.
        return getConsumerDisclosureDao()?.getConsumerDisclosure()
            ?: Single.error(DSConsumerDisclosureException("Could not get consumer disclosure DAO"))
    }

    /**
     * Retrieve the consumer disclosure details model from the DB.
     * @param listener The listener to the active retrieving of a consumer disclosure.
     * @see ConsumerDisclosureDao.getConsumerDisclosure
     */
    fun getConsumerDisclosureDb(listener: GetConsumerDisclosureListener){
        // The query runs on the io scheduler, and every listener callback is delivered on the
        // Android main thread.
        getConsumerDisclosure()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<List<DbConsumerDisclosure>>{
                // This holds the handle captured in onSubscribe so the callbacks can later remove
                // it from the composite.
                var consumerDisclosureDisposable:Disposable? = null

                override fun onSuccess(consumerDisclosures: List<DbConsumerDisclosure>) {
                    if (consumerDisclosures.isNotEmpty()) {
                        // Only the first row is reported, which matches the single row kept by
                        // saveConsumerDisclosureToDb.
                        listener.onComplete(ConsumerDisclosureDto().getDSConsumerDisclosureFromDb(consumerDisclosures[0]))
                        consumerDisclosureDisposable?.let { removeDisposableFromCompositeDisposable(it) }
                    } else {
                        //return an exception
                        listener.onError(
                            DSConsumerDisclosureException("No consumer disclosures found")
                        )
                        consumerDisclosureDisposable?.let { removeDisposableFromCompositeDisposable(it) }
                    }
                }

                override fun onSubscribe(disposable: Disposable) {
                    consumerDisclosureDisposable = disposable
                    // The subscription is tracked with the repository's other disposables so it
                    // can be disposed along with them.
                    addDisposableToCompositeDisposable(disposable)
                }

                override fun onError(e: Throwable) {
                    // Any failure reaches the listener as DSConsumerDisclosureException, carrying
                    // only the original message.
                    listener.onError(DSConsumerDisclosureException(e.message))
                    consumerDisclosureDisposable?.let { removeDisposableFromCompositeDisposable(it) }
                }

            })
    }

    /**
     * Provides the mechanism to deal with consumer disclosure specific queries into
     *      the database.
     *
     * @return The consumer disclosure DAO mechanism for dealing with DB
     *      requests related to consumer disclosure.
     * @see ConsumerDisclosureDao
     */
    fun getConsumerDisclosureDao(): ConsumerDisclosureDao? {
        // This returns null whenever docusignDb is null.
        return DSMDomain.getInstance().docusignDb?.consumerDisclosureDao()
    }
}
