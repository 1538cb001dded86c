/*
 * Coordinates template work: listing and fetching templates from the server, caching them in the
 * local database, refreshing or removing that cache, and starting online or offline signing from a
 * template. Server and database calls are RxJava singles subscribed on the io scheduler and
 * observed on the main thread, so their results reach listeners on the main thread; checks that
 * fail early call listeners at once on the caller's thread. Most public entries bracket their work
 * with the monitoring agent's preProcess and postProcess. The offline flow runs in order: a public
 * useTemplateOffline* call sets exactly one listener, startTemplateOffline loads the cached
 * template and caches an envelope, and startOfflineSigning takes a cached envelope id and opens
 * signing or queues it for sync. The listener properties are shared state, mirrored into
 * DSMDomain, that later callbacks read to report results.
 */
package com.dalvoza.androidsdk.delegates

import android.app.Activity
import android.content.Context

import androidx.room.EmptyResultSetException

import com.dalvoza.androidsdk.DocuSign
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.telemetry.models.Status
import com.dalvoza.androidsdk.core.telemetry.models.TelemetryEventCategory
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.disposables.CompositeDisposableHandler
import com.dalvoza.androidsdk.disposables.IDisposableHandler
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.db.repository.EnvelopeRepository
import com.dalvoza.androidsdk.domain.db.repository.TemplateRepository
import com.dalvoza.androidsdk.domain.dto.BaseEnvelopeDto
import com.dalvoza.androidsdk.domain.dto.EnvelopeDto
import com.dalvoza.androidsdk.domain.dto.TemplateDefinitionDto
import com.dalvoza.androidsdk.domain.listeners.CacheEnvelopeFromEnvelopeDefaultsListener
import com.dalvoza.androidsdk.domain.listeners.CacheEnvelopeFromTemplateListener
import com.dalvoza.androidsdk.domain.listeners.OnlineSigningListener
import com.dalvoza.androidsdk.domain.listeners.UseOfflineEnvelopeListener
import com.dalvoza.androidsdk.domain.models.TelemetryRecipient
import com.dalvoza.androidsdk.domain.rest.model.EnvelopeCreateResponse
import com.dalvoza.androidsdk.domain.rest.service.TemplateService
import com.dalvoza.androidsdk.domain.util.EnvelopeUtils
import com.dalvoza.androidsdk.domain.util.RecipientSection
import com.dalvoza.androidsdk.domain.util.RecipientUtils
import com.dalvoza.androidsdk.domain.util.TemplateUtils
import com.dalvoza.androidsdk.dsmodels.DSCustomSettings
import com.dalvoza.androidsdk.dsmodels.DSDocumentInsertAtPosition
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeDefaults
import com.dalvoza.androidsdk.dsmodels.DSTemplate
import com.dalvoza.androidsdk.dsmodels.DSTemplateDefinition
import com.dalvoza.androidsdk.dsmodels.DSTemplateFilter
import com.dalvoza.androidsdk.dsmodels.DSTemplates
import com.dalvoza.androidsdk.dsmodels.DSTemplatesFilter
import com.dalvoza.androidsdk.dsmodels.DSUser
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.exceptions.DSTemplateException
import com.dalvoza.androidsdk.listeners.DSCacheTemplateListener
import com.dalvoza.androidsdk.listeners.DSCapturePhotoListener
import com.dalvoza.androidsdk.listeners.DSGetCachedEnvelopeListener
import com.dalvoza.androidsdk.listeners.DSGetCachedTemplateListener
import com.dalvoza.androidsdk.listeners.DSOfflineSigningListener
import com.dalvoza.androidsdk.listeners.DSOfflineSigningWithPhotoListener
import com.dalvoza.androidsdk.listeners.DSOfflineUseTemplateListener
import com.dalvoza.androidsdk.listeners.DSOfflineUseTemplateWithPhotoListener
import com.dalvoza.androidsdk.listeners.DSOnlineSigningListener
import com.dalvoza.androidsdk.listeners.DSOnlineUseTemplateListener
import com.dalvoza.androidsdk.listeners.DSRemoveTemplateListener
import com.dalvoza.androidsdk.listeners.DSTemplateDefinitionListListener
import com.dalvoza.androidsdk.listeners.DSTemplateListListener
import com.dalvoza.androidsdk.listeners.DSTemplateListener
import com.dalvoza.androidsdk.listeners.DSUpdateCachedTemplateListener
import com.dalvoza.androidsdk.ui.activities.UseOnlineEnvelopeActivity
import com.dalvoza.androidsdk.util.DSEnvelopeDefaultErrorCode
import com.dalvoza.androidsdk.util.DSListFilter
import com.dalvoza.esign.model.EnvelopeTemplate
import com.dalvoza.esign.model.Tabs

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.net.URI
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Each instance gets its own CompositeDisposableHandler, and the IDisposableHandler members are
 * delegated to it.
 */
class DSTemplateDelegate : DSBaseDelegate(), IDisposableHandler by CompositeDisposableHandler() {

    /**
     * The error strings become the messages of DSTemplateException instances built below.
     * TEMPLATE_DEFAULT_COUNT is the largest page size getTemplates accepts.
     */
    companion object {
        internal const val TAG = "DSTemplateDelegate"
        const val TEMPLATE_ERROR_NO_TEMPLATES = "No templates available"
        const val TEMPLATE_ERROR_NO_TEMPLATE = "No template available"
        const val TEMPLATE_ERROR_START_POSITION_INVALID =
            "Start Position in DSTemplatesFilter should be greater than or equal to 0"
        const val TEMPLATE_ERROR_INSUFFICIENT_DISKSPACE = "Insufficient disk space."
        const val TEMPLATE_ERROR_USER_ACCOUNT_INSUFFICIENT = "User Account does not allow offline usage."
        const val TEMPLATE_ERROR_RECIPIENT_OFFLINE_SIGNING = "Recipient Offline Signing is disabled"
        const val TEMPLATE_ERROR_NOT_CACHED = "Template not cached"
        const val TEMPLATE_ERROR_INSUFFICIENT_RAM = "Insufficient RAM."
        const val TEMPLATE_DEFAULT_COUNT = 50
        /**
         * Built at compile time from TEMPLATE_DEFAULT_COUNT, so with the value 50 it ends in
         * "range of 1-50" and follows that constant if it changes.
         */
        const val TEMPLATE_ERROR_COUNT_INVALID =
            "Count in DSTemplatesFilter is not within the range of 1-" + TEMPLATE_DEFAULT_COUNT
    }

    /**
     * Checks the filter locally first, so a bad page never costs a network call. count must lie in
     * 1..TEMPLATE_DEFAULT_COUNT and start_position must be at least 0. Only when both hold does
     * the listener get onStart and then the server result through GetTemplatesSingleObserver.
     */
    fun getTemplates(filter: DSTemplatesFilter, templateListListener: DSTemplateListListener) {

        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        // The anonymous object's enclosingClass and enclosingMethod name the current class and
        // method, here DSTemplateDelegate and getTemplates, so the monitoring key comes from where
        // the call is made. The same pattern recurs in each entry method. The agent may be null,
        // and then no timing is recorded.
        val performanceIdentifier = monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )

        val templateService = TemplateService()
        val loggedInUser = DocuSign.getInstance().authenticationDelegate.getLoggedInUser(
            DocuSign.getInstance().applicationContext
        )

        //Extra check for count to show error & not make getTemplates API
        if (filter.count <= TEMPLATE_DEFAULT_COUNT && filter.count > 0) {
            //Extra check for start_position to show error & not make getTemplates API
            if (filter.start_position < 0) {
                // Monitoring Performance Time
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)
                // start_position is checked only after count has passed. With count 0 and
                // start_position -1 the listener therefore gets the count error, not this one.
                // postProcess runs before onError so the timing is closed on every early exit.
                templateListListener.onError(DSTemplateException(TEMPLATE_ERROR_START_POSITION_INVALID))
                return
            }

            // onStart fires only for a request that is actually sent, and before the subscription,
            // so the listener sees it ahead of any result.
            templateListListener.onStart()
            // The observer receives the performance identifier, the listener and this delegate, so
            // closing the timing and reporting the page are left to it once the result arrives on
            // the main thread.
            templateService.getTemplates(loggedInUser.accountId, loggedInUser.userId, filter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(GetTemplatesSingleObserver(performanceIdentifier, templateListListener, this))
        } else {

            // Monitoring Performance Time
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

            // Reached for count 0, a negative count or any count above 50, such as 51. No onStart
            // is sent and no request is made.
            templateListListener.onError(DSTemplateException(TEMPLATE_ERROR_COUNT_INVALID))
        }
    }

    /**
     * Fetches one template by id for the logged-in user's account and converts the API model into
     * a DSTemplateDefinition. With no filter, DSTemplateFilter(true, true) is used, the same
     * filter cacheTemplate always applies. Both outcomes close the timing before calling the
     * listener.
     */
    fun getTemplate(
        templateId: String,
        filter: DSTemplateFilter?,
        templateListener: DSTemplateListener
    ) {

        // Monitoring Performance Time
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        val performanceIdentifier = monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )

        val templateService = TemplateService()
        val loggedInUser: DSUser = DocuSign.getInstance().authenticationDelegate.getLoggedInUser(
            DocuSign.getInstance().applicationContext
        )
        // Set the default filter is not provided
        val templateFilter: DSTemplateFilter = filter ?: DSTemplateFilter(
            true, true
        )
        // Only the account id is sent with the template id. The user id fetched above is not used
        // by this call.
        templateService.getTemplate(
            loggedInUser.accountId, templateId,
            templateFilter
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<EnvelopeTemplate> {
                // postProcess runs before the conversion, so the measured time covers the network
                // call but not building the DSTemplateDefinition.
                @Throws(Exception::class)
                override fun accept(envelopeTemplate: EnvelopeTemplate) {

                    // Monitoring Performance Time
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

                    //Convert EnvelopeTemplate to DSTemplate
                    val template: DSTemplateDefinition =
                        TemplateDefinitionDto().getDSTemplateDefinitionFromApi(envelopeTemplate)
                    //Set template in response
                    templateListener.onComplete(template)
                }
            }, object : Consumer<Throwable> {
                // handleApiException turns the raw Throwable into the DSTemplateException the
                // listener expects.
                @Throws(Exception::class)
                override fun accept(throwable: Throwable) {

                    // Monitoring Performance Time
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

                    // Throw API exception
                    templateListener.onError(handleApiException(throwable))
                }
            })
    }

    /**
     * Fetches the template from the server and compares its last modified date with the locally cached template
     *
     * The template is cached again when it has changed or when no cached copy is found
     */
    fun updateCachedTemplate(
        templateId: String,
        updateCachedTemplateListener: DSUpdateCachedTemplateListener
    ) {

        // Monitoring Performance Time
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        // The timing identifier is handed to CachedTemplateUpdateListener, so this method does not
        // call postProcess itself.
        val performanceIdentifier = monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )

        // Uses DSTemplateFilter(false, false) instead of the default (true, true). The fetched
        // template, the listener, this delegate and the id all go to CachedTemplateUpdateListener,
        // which decides what happens next.
        getTemplate(
            templateId, DSTemplateFilter(false, false),
            CachedTemplateUpdateListener(updateCachedTemplateListener, performanceIdentifier, this, templateId))
    }

    /**
     * Compares the cached template's lastModified with the server's date. If they are equal it
     * reports the cached copy; if they differ, or the cached date is null, it deletes and
     * re-caches. If no row exists it caches for the first time, and any other database error goes
     * to the listener.
     */
    internal fun getCachedTemplateAndUpdate(templateId: String, apiValueOfLastModifiedDate: Date,
                updateCachedTemplateListener: DSUpdateCachedTemplateListener) {

        val templateRepo = TemplateRepository()
        // The lite query is enough here because only templateId, name, uri and lastModified are
        // read. A null single means the query could not be set up, and the method stops with an
        // error.
        val single = templateRepo.getCachedTemplateLiteSingle(templateId)
        if (single == null) {
            updateCachedTemplateListener.onError(DSTemplateException("Unable to get cached template"))
            return
        }

        single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { value ->
                    value.lastModified?.let { cachedLastModified ->
                        if (cachedLastModified.compareTo(apiValueOfLastModifiedDate) == 0) {
                            // Example: cached 10:00 and server 10:00 give compareTo 0, so the
                            // cached id, name and uri are returned with false and nothing is
                            // downloaded. A server date of 10:05 takes the else branch.
                            updateCachedTemplateListener.onComplete(DSTemplate(value.templateId,
                                                     value.name, value.uri), false)
                        } else {
                            // The elvis below sends a cached row with a null lastModified down
                            // this same path, so a template with no date is always refreshed.
                            removeCachedTemplateAndFetchLatest(templateId, updateCachedTemplateListener)
                        }
                    } ?: removeCachedTemplateAndFetchLatest(templateId, updateCachedTemplateListener)
                },
                { error ->
                    when (error) {
                        // no cached template is found, then cache the template.
                        is EmptyResultSetException -> cacheTemplate(templateId, updateCachedTemplateListener)
                        else -> updateCachedTemplateListener.onError(
                                DSTemplateException("Unable to get cached template: ${error.message}")
                        )
                    }
                }
            )
    }

    /**
     * Asynchronous call to the server to retrieve the template and cache it
     *
     * Errors to be thrown:
     * onError Mobile signing disabled
     * onError User Account does not allow offline usage
     * onError Recipient Offline Signing is disabled
     * onError Insufficient disk space
     */
    fun cacheTemplate(templateId: String, cacheTemplateListener: DSCacheTemplateListener) {

        // The context is needed both for the preference reads and for looking up the logged-in
        // user after the checks pass.
        val applicationContext: Context = DocuSign.getInstance().applicationContext
        val preferences = DSISharedPreferences(applicationContext)

        // Monitoring Performance Time
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        val performanceIdentifier = monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )

        // Four gates run in a fixed order before any network work: mobile signing, account offline
        // signing, recipient offline signing, then disk space. The first failure closes the
        // timing, reports its message and returns, so onStart is never sent for a rejected
        // request.
        if (!preferences.canSignOnMobile) {

            // Monitoring Performance Time
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

            cacheTemplateListener.onError(DSTemplateException("Mobile signing disabled."))
            return
        }

        // Check if user is allowed (based on their account settings) to do Offline Signing
        if (!preferences.allowOfflineSigning) {

            // Monitoring Performance Time
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

            cacheTemplateListener.onError(
                DSTemplateException(TEMPLATE_ERROR_USER_ACCOUNT_INSUFFICIENT)
            )
            return
        }

        // Check if recipients are allowed (based on envelope or recipient settings) to do Offline Signing
        if (!preferences.recipientsCanSignOffline) {

            // Monitoring Performance Time
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

            cacheTemplateListener.onError(
                DSTemplateException(TEMPLATE_ERROR_RECIPIENT_OFFLINE_SIGNING)
            )
            return
        }

        // Check if enough disk space is available to download the template
        if (!DSMUtils.hasEnoughDiskSpace()) {

            // Monitoring Performance Time
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

            // Disk space is checked only after the three preference gates, so a user without
            // offline rights gets the rights error even when the disk is full.
            cacheTemplateListener.onError(
                DSTemplateException(TEMPLATE_ERROR_INSUFFICIENT_DISKSPACE)
            )
            return
        }

        val filter: DSTemplateFilter = DSTemplateFilter(true, true)
        val templateService = TemplateService()
        val loggedInUser: DSUser = DocuSign.getInstance().authenticationDelegate.getLoggedInUser(applicationContext)

        // onStart is sent only once all gates have passed, and just before the download begins.
        cacheTemplateListener.onStart()
        // flatMap chains download, conversion and database write into one single. Its lambda runs
        // upstream of observeOn(mainThread), and the observer only sees the result of the
        // repository write, so success means the template is stored, not just downloaded.
        templateService.getTemplate(
            loggedInUser.accountId, templateId, filter).flatMap { template ->
            val dsTemplate: DSTemplateDefinition = TemplateDefinitionDto().getDSTemplateDefinitionFromApi(template)
            //check for anchor tags
            if (TemplateUtils.containsAnchorTags(template)) {
                // When the template contains anchor tags, each recipient's tabs are fetched with a
                // separate blocking call, one after another. With three recipients that is three
                // extra requests finished before caching. Any one that fails fails the whole
                // single.
                dsTemplate.recipients?.forEach { recipient ->
                    val recipientTabs: Tabs = templateService.getTemplateRecipientTabs(loggedInUser.accountId, templateId, recipient.recipientId)
                            .blockingGet()
                    // The recipient's status, if present, is passed along so the tabs built from
                    // the API match that recipient's state.
                    recipient.tabs = BaseEnvelopeDto().buildTabsFromApi(recipientTabs, recipient.status?.recipientStatus)
                }
            }
            // This single becomes the flatMap result, so CacheTemplateSingleObserver runs only
            // after the database write completes.
            TemplateRepository().cacheTemplate(dsTemplate)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CacheTemplateSingleObserver(performanceIdentifier, cacheTemplateListener, this))
    }

    /**
     * Will get the linked cached template for unique templateId
     *
     * Errors to be thrown:
     * onError(DSTemplateException::class)
     */
    @Suppress("TooGenericExceptionCaught")
    fun retrieveCachedTemplate(templateId: String, cachedTemplateListener: DSGetCachedTemplateListener) {

        // Monitoring Performance Time
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        // The timing is closed in both subscriber branches. The null-single exit below returns
        // without calling postProcess.
        val performanceIdentifier = monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )

        val templateRepository = TemplateRepository()
        // Loads the full cached definition, unlike the lite query used when checking dates.
        val single = templateRepository.getCachedTemplateSingle(templateId)

        if (single == null) {
            cachedTemplateListener.onError(DSTemplateException("Unable to get cached template"))
            return
        }

        single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { value ->

                            // Monitoring Performance Time
                            DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

                            // value is the stored DSTemplateDefinition, delivered on the main
                            // thread.
                            cachedTemplateListener.onComplete(value)
                        },
                        { error ->

                            // Monitoring Performance Time
                            DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

                            // Room signals a missing row for a Single query with
                            // EmptyResultSetException. That case is reported as onComplete(null),
                            // not as an error, so callers must handle a null template;
                            // startTemplateOffline turns it into "No template found". Only other
                            // database failures reach onError.
                            when (error) {
                                is EmptyResultSetException -> cachedTemplateListener.onComplete(null)
                                else -> {
                                    cachedTemplateListener.onError(
                                        DSTemplateException("Error in getting template from DB + ${error.message}")
                                    )
                                }
                            }
                        }
                )
    }

    /**
     * Simple post call on the DB that will remove the entity from the database
     *
     * Notification will be returned with boolean of the success after entity has been removed
     */
    @Suppress("TooGenericExceptionCaught")
    fun removeCachedTemplate(template: DSTemplateDefinition, removeListener: DSRemoveTemplateListener) {

        // Monitoring Performance Time
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        val performanceIdentifier = monitoringAgent?.preProcess(
            object {}.javaClass.enclosingClass?.simpleName,
            object {}.javaClass.enclosingMethod?.name
        )

        val templateRepository = TemplateRepository()
        // Removal is reported only as a boolean: true when the delete single succeeds, false when
        // it fails or cannot be created. The listener gets no error detail.
        val single = templateRepository.removeCachedTemplateSingle(template)

        if (single == null) {

            // Monitoring Performance Time
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

            // A null single means the delete could not be set up. This still closes the timing and
            // reports false.
            removeListener.onTemplateRemoved(false)
            return
        }

        single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {

                            // Monitoring Performance Time
                            DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

                            // The removed template is not echoed back. Callers keep the definition
                            // they passed in.
                            removeListener.onTemplateRemoved(true)
                        },
                        {

                            // Monitoring Performance Time
                            DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

                            removeListener.onTemplateRemoved(false)
                        }
                )
    }

    /**
     * Deletes the cached template and caches the latest version fetched from the api
     */
    @Suppress("TooGenericExceptionCaught")
    private fun removeCachedTemplateAndFetchLatest(templateId: String,
                     updateCachedTemplateListener: DSUpdateCachedTemplateListener) {
        // Deletes by id and then caches again. The new download starts only from the success
        // callback, so the old row is gone before the new one is written. A failed delete stops
        // the refresh, and the error message goes to the update listener.
        val templateRepository = TemplateRepository()
        val single = templateRepository.removeCachedTemplateSingle(templateId)
        if (single == null) {
            updateCachedTemplateListener.onError(DSTemplateException
            ("Error in deleting the cached template"))
            return
        }

        single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // Calls the private overload, so the fresh copy passes the same four
                            // gates as a first-time cache.
                            cacheTemplate(templateId, updateCachedTemplateListener)
                        },
                        { error ->
                            updateCachedTemplateListener.onError(DSTemplateException(error.message))
                        }
                )
    }

    /**
     * Private method shouldn't be used outside of the SDK that will handle the caching of the template
     */
    private fun cacheTemplate(templateId: String, updateCachedTemplateListener: DSUpdateCachedTemplateListener) {
        // CacheTemplateListenerAdapter lets an update listener stand in for a cache listener. The
        // call then resolves to the public cacheTemplate, so refreshes get the same checks,
        // onStart and error messages.
        cacheTemplate(templateId, CacheTemplateListenerAdapter(updateCachedTemplateListener))
    }

    //Instance of Offline Use Template Listener
    var offlineUseTemplateListener: DSOfflineUseTemplateListener? = null
        set(value) {
            // The backing field is set first, then the same value is copied into the DSMDomain
            // singleton. Code that reads the listener from DSMDomain therefore sees whatever was
            // last assigned here, including null.
            field = value
            DSMDomain.getInstance().offlineUseTemplateListener = value
        }

    //Instance of Offline Use Template With Photo Listener
    var offlineUseTemplateWithPhotoListener: DSOfflineUseTemplateWithPhotoListener? = null
        set(value) {
            // Mirrored the same way. The public offline entry points leave at most one of this and
            // offlineUseTemplateListener non-null.
            field = value
            DSMDomain.getInstance().offlineUseTemplateWithPhotoListener = value
        }

    //Instance of Online Use Template Listener
    var onlineUseTemplateListener: DSOnlineUseTemplateListener? = null
        set(value) {
            // Mirrored into DSMDomain too. useTemplateOnline assigns it on each call, so the most
            // recent caller's listener receives later online-signing errors.
            field = value
            DSMDomain.getInstance().onlineUseTemplateListener = value
        }

    fun useTemplateOnline(context: Context, templateId: String, envelopeDefaults: DSEnvelopeDefaults?,
                          onlineUseTemplateListener: DSOnlineUseTemplateListener) {
        // Monitoring Performance Time
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        val performanceIdentifier = monitoringAgent?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
        )

        // Assigning through the property also publishes the listener to DSMDomain before the
        // fetch, so errors from the envelope-creation path can reach it.
        this.onlineUseTemplateListener = onlineUseTemplateListener

        try {
            // A null filter makes getTemplate use DSTemplateFilter(true, true).
            getTemplate(templateId, null, object : DSTemplateListener {

                override fun onComplete(template: DSTemplateDefinition) {
                    // A template the server marks as not cacheable is refused here, before any
                    // envelope is built. The reason from errorDetails goes to telemetry and to the
                    // listener.
                    if (template.cacheable.isCacheable) {
                        createEnvelopeAndLaunchOnlineSigning(context, templateId, envelopeDefaults, template)

                        // Monitoring Performance Time
                        DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)
                    } else {

                        // Recorded before the error callback, so the telemetry event is cached
                        // even if the listener throws.
                        cacheBlockSigningTelemetryEvent(templateId, template.cacheable.errorDetails)

                        // Monitoring Performance Time
                        DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

                        // The error carries the template id, so one listener can tell apart
                        // failures from several templates.
                        onlineUseTemplateListener.onError(templateId,
                                DSTemplateException(template.cacheable.errorDetails))
                    }
                }

                override fun onError(exception: DSTemplateException) {

                    // Monitoring Performance Time
                    DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

                    onlineUseTemplateListener.onError(templateId, exception)
                }
            })
        } catch (e: DSEnvelopeException) {

            // Monitoring Performance Time
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

            // Only DSEnvelopeException thrown synchronously while the call is set up is caught
            // here. Its code and message are joined into one text, formatted as "<errorCode> :
            // <message>".
            onlineUseTemplateListener.onError(templateId, DSTemplateException("${e.errorCode} : ${e.message}"))
        }
    }

    /**
     * Builds the telemetry properties for a blocked online signing. block_reason is added only
     * when an error text exists, so a null errorDetails sends just templateID.
     */
    private fun cacheBlockSigningTelemetryEvent(templateId: String, error: String?) {
        val properties = HashMap<String, String>()
        properties["templateID"] = templateId
        error?.apply { properties["block_reason"] = error }
        DocuSign.getInstance().telemetryDelegate.cacheTelemetryEvent(TelemetryEventCategory.
        ONLINE_SIGNING_BLOCK_SIGNING.category, TelemetryEventCategory.ONLINE_SIGNING_BLOCK_SIGNING.event, properties)
    }

    /**
     * To be used when the developer want to use DocuSign UI for signing.
     */
    fun useTemplateOffline(context: Context, templateId: String, envelopeDefaults: DSEnvelopeDefaults?,
                           offlineUseTemplateListener: DSOfflineUseTemplateListener) {
        // Sets the global offline use template listener and nulls out the one that gets triggered when 'Sign Offline with capturing-photos' is enabled
        this.offlineUseTemplateListener = offlineUseTemplateListener
        // Clearing the photo listener means later shared callbacks, which call both listeners
        // through ?., reach only this one.
        this.offlineUseTemplateWithPhotoListener = null

        // Passes null pdfToAddUri and insertPdfAtPosition
        useTemplateOffline(context, templateId, envelopeDefaults, null, null, offlineUseTemplateListener)
    }

    fun useTemplateOffline(context: Context, templateId: String, envelopeDefaults: DSEnvelopeDefaults?,
                           pdfToAddUri: URI?, insertPdfAtPosition: DSDocumentInsertAtPosition?,
                                    offlineUseTemplateListener: DSOfflineUseTemplateListener) {

        // Monitoring Performance Time
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        val performanceIdentifier = monitoringAgent?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
        )

        // check if Sign with Photo offline signing feature is enabled and sign with photo handle implementation is enabled
        val preferences = DSISharedPreferences(context)
        // Truth table with enable and handle both true: this API refuses and points to
        // useTemplateOfflineWithPhoto. If either flag is false, the flow goes on here.
        // useTemplateOfflineWithPhoto accepts only the both-true case, so the two APIs split the
        // cases between them.
        if (preferences.enableSignWithPhotoOfflineSigning && preferences.handleSignWithPhotoCapture) {
            offlineUseTemplateListener.onError(DSTemplateException("Sign with Photo Capture " +
                    "implementation is enabled. Use useTemplateOfflineWithPhoto API to start Template Offline Signing"))
            return
        }

        // Sets the global offline use template listener and nulls out the one that gets triggered when 'Sign Offline with capturing-photos' is enabled
        this.offlineUseTemplateListener = offlineUseTemplateListener
        // Set after the photo check, so a rejected call leaves the listeners as the two-argument
        // overload set them.
        this.offlineUseTemplateWithPhotoListener = null

        // Template loading continues asynchronously, so the postProcess below measures only the
        // synchronous start, not the whole offline flow.
        startTemplateOffline(context, templateId, envelopeDefaults, pdfToAddUri, insertPdfAtPosition)

        // Monitoring Performance Time
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)
    }

    /**
     * To be used when the developer wants to use DocuSign UI for signing.
     */
    fun useTemplateOfflineWithPhoto(context: Context, templateId: String, envelopeDefaults: DSEnvelopeDefaults?,
                                    offlineUseTemplateWithPhotoListener: DSOfflineUseTemplateWithPhotoListener) {
        // Sets the global offline use template with photo listener and nulls out the one used without photo capture
        this.offlineUseTemplateWithPhotoListener = offlineUseTemplateWithPhotoListener
        // Mirrors the plain overload the other way: only the photo listener remains set.
        this.offlineUseTemplateListener = null

        // Passes null pdfToAddUri and insertPdfAtPosition
        useTemplateOfflineWithPhoto(context, templateId, envelopeDefaults,
                null, null, offlineUseTemplateWithPhotoListener)
    }

    fun useTemplateOfflineWithPhoto(context: Context, templateId: String, envelopeDefaults: DSEnvelopeDefaults?,
                                    pdfToAddUri: URI?, insertPdfAtPosition: DSDocumentInsertAtPosition?,
                                    offlineUseTemplateWithPhotoListener: DSOfflineUseTemplateWithPhotoListener) {

        // Monitoring Performance Time
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        val performanceIdentifier = monitoringAgent?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
        )

        // Check if Sign with Photo offline signing feature is enabled
        val preferences = DSISharedPreferences(context)
        // With enable true and handle false, this method refuses and sends the caller to
        // useTemplateOffline. With enable false it refuses with a different message. Only enable
        // true with handle true passes on.
        if (preferences.enableSignWithPhotoOfflineSigning) {
            if (!preferences.handleSignWithPhotoCapture) {

                // Monitoring Performance Time
                DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

                offlineUseTemplateWithPhotoListener.onError(DSTemplateException("Sign with Photo " +
                        "Capture implementation is not enabled. Use useTemplateOffline API to start Template Offline Signing"))
                return
            }
        } else {

            // Monitoring Performance Time
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

            offlineUseTemplateWithPhotoListener.onError(DSTemplateException("Sign with Photo setting is not " +
                    "enabled. Use useTemplateOffline API to start Template Offline Signing"))
            return
        }

        // Sets the global offline use template with photo listener and nulls out the one that gets triggered when 'Sign Offline' is enabled
        this.offlineUseTemplateListener = null
        // Set only after both preference checks pass, so a rejected call does not replace the
        // listeners.
        this.offlineUseTemplateWithPhotoListener = offlineUseTemplateWithPhotoListener

        startTemplateOffline(context, templateId, envelopeDefaults, pdfToAddUri, insertPdfAtPosition)

        // Monitoring Performance Time
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)
    }

    /**
     * Shared by both offline entry points. It installs the DSMDomain hook used later in the flow,
     * then loads the cached template, checks any envelope defaults, and asks DSEnvelopeDelegate to
     * cache an envelope. Errors go to whichever offline listener is currently non-null.
     */
    private fun startTemplateOffline(context: Context, templateId: String, envelopeDefaults: DSEnvelopeDefaults?,
                                     pdfToAddUri: URI?, insertPdfAtPosition: DSDocumentInsertAtPosition?) {

        // Sets the offline use template listener
        this.offlineUseTemplateListener = offlineUseTemplateListener
        this.offlineUseTemplateWithPhotoListener = offlineUseTemplateWithPhotoListener

        // Adds lambda to listener when the flow is reached, to call signOffline
        DSMDomain.getInstance().useOfflineEnvelopeListener = object : UseOfflineEnvelopeListener {

                // Makes the signing delegate report offline-signing callbacks through
                // TemplateOfflineSigningListener, which carries the template id and both listeners
                // as given to this hook.
                override fun handleOfflineListener(
                    templateId: String?,
                    listener: DSOfflineUseTemplateListener?,
                    offlineWithPhotoListener: DSOfflineUseTemplateWithPhotoListener?
                ) {
                    // Set this listener to the offline signing to receive all of the callbacks
                    DocuSign.getInstance().signingDelegate.offlineSigningListener =
                        TemplateOfflineSigningListener(listener, offlineWithPhotoListener, templateId)
                }

                // The photo preferences are read again when signing opens, not taken from the
                // entry call, so the API used at that moment decides between signOfflineWithPhoto
                // and signOffline.
                override fun handleSignOffline(
                    activity: Activity,
                    envelopeId: String,
                    templateId: String?,
                    listener: DSOfflineUseTemplateListener?,
                    offlineWithPhotoListener: DSOfflineUseTemplateWithPhotoListener?
                ) {
                    DSMLog.d(TAG, "Opening Offline Signing Session")
                    val signingDelegate = DocuSign.getInstance().signingDelegate
                    val preferences = DSISharedPreferences(activity.applicationContext)
                    // Both flags must be true for the photo path, the same condition
                    // useTemplateOfflineWithPhoto requires. Either one false falls to plain
                    // offline signing.
                    if (preferences.enableSignWithPhotoOfflineSigning && preferences.handleSignWithPhotoCapture) {
                        signingDelegate.signOfflineWithPhoto(activity, envelopeId,
                            OfflineSignWithPhotoListener(this@DSTemplateDelegate, activity, templateId))
                    } else {
                        signingDelegate.signOffline(activity, envelopeId,
                            OfflineSignListener(this@DSTemplateDelegate, activity, templateId))
                    }
                }
            }

        // Retrieves the template from local storage
        this.retrieveCachedTemplate(templateId, object : DSGetCachedTemplateListener {

            override fun onComplete(template: DSTemplateDefinition?) {
                // retrieveCachedTemplate reports a missing row as null, so a template never cached
                // ends here. Both listeners are called through ?., and only the one set by the
                // entry method actually receives it.
                if (template == null) {
                    offlineUseTemplateListener?.onError(DSTemplateException("No template found"))
                    offlineUseTemplateWithPhotoListener?.onError(DSTemplateException("No template found"))
                    return
                }

                // Validates the envelope defaults if they are provided and compatible with the template
                if (envelopeDefaults != null) {
                    // The check returns a DSEnvelopeDefaultErrorCode rather than a boolean.
                    // Anything other than NO_ERROR stops the flow, and the code's text opens the
                    // message, as in "<code> : Error in Envelope Defaults".
                    val hasValidEnvelopeDefaults = TemplateUtils.hasValidEnvelopeDefaults(template, envelopeDefaults)
                    if (hasValidEnvelopeDefaults != DSEnvelopeDefaultErrorCode.NO_ERROR) {
                        offlineUseTemplateListener?.onError(DSTemplateException(
                            "$hasValidEnvelopeDefaults : Error in Envelope Defaults"))
                        offlineUseTemplateWithPhotoListener?.onError(DSTemplateException(
                            "$hasValidEnvelopeDefaults : Error in Envelope Defaults"))
                        return
                    }

                    // With valid defaults the envelope is cached from the template and those
                    // defaults. The optional PDF and its position are passed both to the cache
                    // call and to EnvelopeDefaultsCacheListener, which receives the result.
                    DSEnvelopeDelegate().cacheEnvelopeFromEnvelopeDefaults(template, envelopeDefaults,
                            pdfToAddUri, insertPdfAtPosition,
                            EnvelopeDefaultsCacheListener(this@DSTemplateDelegate, context, templateId, pdfToAddUri, insertPdfAtPosition))
                } else {
                    // With no defaults the envelope is cached from the template alone.
                    // TemplateCacheListener gets the same context, ids and PDF details so it can
                    // carry the flow on.
                    DSEnvelopeDelegate().cacheEnvelopeFromTemplate(template, pdfToAddUri, insertPdfAtPosition,
                            TemplateCacheListener(context, templateId, pdfToAddUri, insertPdfAtPosition, this@DSTemplateDelegate))
                }
            }

            // Database errors other than a missing row are passed on unchanged to whichever
            // offline listener is set.
            override fun onError(exception: DSTemplateException) {
                offlineUseTemplateListener?.onError(exception)
                offlineUseTemplateWithPhotoListener?.onError(exception)
            }
        })
    }

    /**
     * Method that will make a createEnvelope API call, and launch online signing with all the params provided
     */

    private fun createEnvelopeAndLaunchOnlineSigning(context: Context, templateId: String,
                                                     envelopeDefaults: DSEnvelopeDefaults?,
                                                     templateDefinition: DSTemplateDefinition) {

        // Three paths. With no defaults, the envelope built from the template is stored in
        // DSMDomain and the online activity is launched. With defaults and the recipients screen
        // explicitly turned off, the envelope is created on the server and signing opens straight
        // away. In every other case the envelope is stored and the activity is launched with a
        // different launcher.
        if (envelopeDefaults == null) {
            //Store the built envelope
            val envelope = EnvelopeDto().buildEnvelope(templateDefinition, false)
            // The activity reads the envelope from DSMDomain, so it must be stored before
            // startActivity.
            DSMDomain.getInstance().onlineEnvelope = envelope

            //Start Online Signing Flow
            DSMDomain.getInstance().onlineSignListener = OnlineSigningLauncherA()
            // OnlineSigningLauncherA and OnlineSigningLauncherB are set as DSMDomain's online sign
            // listener on the two activity paths.
            context.startActivity(UseOnlineEnvelopeActivity.getIntent(context, templateId))
        } else {
            val envelope =
                EnvelopeDto().buildEnvelope(templateDefinition, envelopeDefaults)
            val customSettings: DSCustomSettings? = DocuSign.getInstance().customSettingsDelegate.customSettings
            // The == false test treats null settings, and a null flag, as showing the screen. Only
            // an explicit false skips it, matching the "Yes" telemetry default in
            // cacheTemplateScreenTelemetry.
            if (customSettings?.displayTemplateRecipientsScreen == false
            ) {
                // Logged under the online category, since isOfflineSigning is false. The
                // envelope's local id is used, because the server id does not exist yet.
                cacheTemplateScreenTelemetry(envelope.envelopeId, envelope, false)

                // Creates the envelope from the template on the server. Signing can start only
                // once the response carries an envelope id.
                EnvelopeRepository().createEnvelopeFromTemplateSingle(templateId, envelope)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<EnvelopeCreateResponse?> {
                            @Throws(Exception::class)
                            override fun accept(envelopeCreateResponse: EnvelopeCreateResponse?) {
                                val signingDelegate: DSSigningDelegate =
                                    DocuSign.getInstance().signingDelegate
                                // A response with no envelope id is treated as a failure. The
                                // listener gets "Unable to start online signing" and signing is
                                // not opened.
                                envelopeCreateResponse?.envelopeId?.let {
                                    // A fresh BooleanRef starts false and is shared with the
                                    // forwarder. The forwarder also gets this delegate, so signing
                                    // outcomes can reach onlineUseTemplateListener.
                                    signingDelegate
                                            .signOnline(context, it,
                                                    SigningStatusForwarder(Ref.BooleanRef(), this@DSTemplateDelegate), true
                                            )
                                } ?: onlineUseTemplateListener?.onError(templateId, DSTemplateException("Unable to start online signing"))
                            }
                        }, object : Consumer<Throwable?> {
                            @Throws(Exception::class)
                            override fun accept(throwable: Throwable?) {
                                // The server failure's message is passed through, and may be null.
                                onlineUseTemplateListener?.onError(templateId, DSTemplateException(throwable?.message))
                            }
                        })
            } else {
                //Store the build envelope and do show recipients screen
                DSMDomain.getInstance().onlineEnvelope = envelope

                // This path runs when the recipients screen stays on. Apart from the launcher, it
                // matches the path without defaults.
                DSMDomain.getInstance().onlineSignListener = OnlineSigningLauncherB()
                context.startActivity(UseOnlineEnvelopeActivity.getIntent(context, templateId))
            }
        }
    }

    /**
     * Sends 'No' for success key and the error message to telemetry so its not ignored
     */
    internal fun sendErrorEvent(insertedPdfToTemplate: Boolean, insertedPdfLocation: String?, exception: DSEnvelopeException) {
        // Records a failed envelope creation from a template: success is Status.NO.state,
        // created_from_template is Status.YES.state, and error_reason is added only when the
        // exception has a message. insertedPDFToTemplate follows the flag, and insertedPDFLocation
        // is added only when a location is given.
        val properties = HashMap<String, String>()

        // Notify telemetry about the failed envelope creation and the error
        properties["success"] = Status.NO.state
        properties["created_from_template"] = Status.YES.state
        exception.message?.let {
            properties["error_reason"] = it
        }

        // Additional keys to let telemetry know PDF information
        properties["insertedPDFToTemplate"] = if (insertedPdfToTemplate) {
            Status.YES.state
        } else {
            Status.NO.state
        }
        // A null location leaves the key out, unlike insertedPDFToTemplate, which is always
        // present.
        insertedPdfLocation?.let {
            properties["insertedPDFLocation"] = it
        }

        // Send the properties through Telemetry
        DocuSign.getInstance().telemetryDelegate.cacheTelemetryEvent(TelemetryEventCategory.ENVELOPE_CREATION.category,
                TelemetryEventCategory.ENVELOPE_CREATION.event, properties)
    }

    /**
     * Lists templates in the local cache. An empty or null result is reported as an error, not as
     * an empty page.
     */
    @Suppress("TooGenericExceptionCaught")
    fun retrieveDownloadedTemplates(templateListListener: DSTemplateListListener) {

        // Monitoring Performance Time
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        val performanceIdentifier = monitoringAgent?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
        )

        val templateRepository = TemplateRepository()
        val single = templateRepository.getDownloadedTemplatesSingle()

        // On a null single, postProcess goes through the local monitoringAgent captured at the
        // start, not through a new lookup of DSMCore.
        if (single == null) {
            monitoringAgent?.postProcess(performanceIdentifier)
            templateListListener.onError(DSTemplateException("Error in retrieving the downloaded templates"))
            return
        }

        single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { value ->
                            // Monitoring Performance Time
                            DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

                            if (value.isNullOrEmpty()) {
                                templateListListener.onError(DSTemplateException("No downloaded templates available"))
                            } else {
                                // The list size fills both count fields. Three cached templates
                                // give DSTemplates(list, 3, 3).
                                templateListListener.onComplete(DSTemplates(value, value.size, value.size))
                            }
                        },
                        { error ->
                            // Monitoring Performance Time
                            DSMCore.getInstance().monitoringAgent?.postProcess(performanceIdentifier)

                            DSMLog.e(TAG, "Error in Getting Downloaded Templates: ${error.message}")
                            templateListListener.onError(DSTemplateException(error.message))
                        }
                )
    }

    /**
     * The ?. chain runs only when the repository returns a single. The elvis then reports an error
     * when that single is null. This method records no timing, and the list filter is applied by
     * the repository query.
     */
    fun getDownloadedTemplatesFullDefinition(
            listFilter: DSListFilter,
            templateListListener: DSTemplateDefinitionListListener
    ) {
        val templateRepository = TemplateRepository()
        templateRepository.getDownloadedTemplatesFullDefinitionSingle(listFilter)?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({
                    templateListListener.onComplete(it)
                }, {
                    templateListListener.onError(DSTemplateException(it.message))
                }) ?: templateListListener.onError(DSTemplateException("Error in retrieving the downloaded templates"))
    }

    /**
     * Called with the id of an envelope already cached from a template. It logs telemetry and then
     * either opens offline signing for the logged-in user or queues the envelope for sync.
     * isPdfAppended and insertPdfAtPosition are used only for telemetry here.
     */
    internal fun startOfflineSigning(context: Context, templateId: String, envelopeId: String,
                                     isPdfAppended: Boolean, insertPdfAtPosition: DSDocumentInsertAtPosition?) {

        // Retrieves the local envelope from the DB

        DocuSign.getInstance().envelopeDelegate.getCachedEnvelope(
            envelopeId,
            true,
            object : DSGetCachedEnvelopeListener {
                // Recipient-screen telemetry is logged first, under the offline category.
                override fun onComplete(envelope: DSEnvelope) {
                    cacheTemplateScreenTelemetry(envelopeId, envelope, true)
                    // Only the CURRENT section matters: the recipients the logged-in user can sign
                    // as now. A missing section becomes an empty list so the emptiness check below
                    // cannot hit null.
                    var currentRecipients: List<*>? = RecipientUtils.getSortedRecipientsForUser(
                        DocuSign.getInstance().authenticationDelegate.getLoggedInUser(
                            context
                        ),
                        envelope.recipients, null, true
                    )[RecipientSection.CURRENT]

                    if (currentRecipients == null) {
                        currentRecipients = ArrayList<Any>()
                    }

                    DSMLog.d(
                        TAG, "Envelope created for offline signing " +
                                "with id: $envelopeId"
                    )

                    val properties = HashMap<String, String>()
                    properties["success"] = Status.YES.state
                    properties["envelopeID"] = envelopeId
                    properties["created_from_template"] = Status.YES.state
                    properties["insertedPDFToTemplate"] = if (isPdfAppended) {
                        Status.YES.state
                    } else {
                        Status.NO.state
                    }
                    // Locale.ENGLISH keeps the lowercased position stable whatever the device
                    // locale.
                    insertPdfAtPosition?.let { position ->
                        properties["insertedPDFLocation"] = position.toString().lowercase(
                                Locale.ENGLISH)
                    }

                    DocuSign.getInstance().telemetryDelegate.cacheTelemetryEvent(TelemetryEventCategory.ENVELOPE_CREATION.category,
                            TelemetryEventCategory.ENVELOPE_CREATION.event, properties)

                    // Updates the envelope to sync when there is no current recipient, otherwise opens the offline signing experience
                    if (currentRecipients.isEmpty()) {
                        // Example: the logged-in user is not a current recipient, so the section
                        // is empty and the envelope is saved for sync without opening a signing
                        // screen. One or more current recipients open signing instead.
                        updateEnvelopeToSync(templateId, envelope)
                    } else {
                        openOfflineSigning(context, templateId, envelopeId)
                    }
                }

                // Errors loading the envelope go to both listeners through ?., so only the one
                // that is set receives them.
                override fun onError(exception: DSEnvelopeException) {
                    offlineUseTemplateListener?.onError(DSTemplateException(exception.message))
                    offlineUseTemplateWithPhotoListener?.onError(DSTemplateException(exception.message))
                }
            }
        )
    }

    /**
     * Chooses the signing API from the same two preferences as the entry methods, then forwards
     * each signing callback to the matching listener. Cancel callbacks add the template id to the
     * envelope id.
     */
    private fun openOfflineSigning(context: Context, templateId: String, envelopeId: String) {
        DSMLog.d(TAG, "Opening Offline Signing Session")

        val signingDelegate = DocuSign.getInstance().signingDelegate
        val preferences = DSISharedPreferences(context)

        if (preferences.enableSignWithPhotoOfflineSigning && preferences.handleSignWithPhotoCapture) {
            signingDelegate.signOfflineWithPhoto(
                    context,
                    envelopeId,
                    object : DSOfflineSigningWithPhotoListener {
                        override fun onSuccess(envelopeId: String) {
                            DSMLog.d(TAG, "Envelope signed successfully")
                            // Only the photo listener is called on this path. If the caller used
                            // the plain API, offlineUseTemplateWithPhotoListener is null and the
                            // result is dropped.
                            offlineUseTemplateWithPhotoListener?.onComplete(envelopeId)
                        }

                        override fun onCapturePhotoStart(listener: DSCapturePhotoListener) {
                            DSMLog.d(TAG, "Envelope onCapturePhotoStart called")
                            // The capture handle passes straight through, so the host app takes
                            // the photo and reports back on that listener.
                            offlineUseTemplateWithPhotoListener?.onCapturePhotoStart(listener)
                        }

                        override fun onCancel(envelopeId: String) {
                            DSMLog.d(TAG, "Signing envelope $envelopeId canceled")
                            offlineUseTemplateWithPhotoListener?.onCancel(templateId, envelopeId)
                        }

                        override fun onError(exception: DSSigningException) {
                            DSMLog.e(TAG, exception)
                            offlineUseTemplateWithPhotoListener?.onError(
                                    DSTemplateException(
                                            exception.message
                                    )
                            )
                        }
                    }
            )
        } else {
            signingDelegate.signOffline(
                    context,
                    envelopeId,
                    object : DSOfflineSigningListener {
                        override fun onSuccess(envelopeId: String) {
                            DSMLog.d(TAG, "Envelope signed successfully")
                            // This branch reports only to the plain listener, mirroring the photo
                            // branch above.
                            offlineUseTemplateListener?.onComplete(envelopeId)
                        }

                        override fun onCancel(envelopeId: String) {
                            DSMLog.d(TAG, "Signing envelope $envelopeId canceled")
                            offlineUseTemplateListener?.onCancel(templateId, envelopeId)
                        }

                        override fun onError(exception: DSSigningException) {
                            DSMLog.e(TAG, exception)
                            offlineUseTemplateListener?.onError(DSTemplateException(exception.message))
                        }
                    }
            )
        }
    }

    /**
     * Installs a signing listener that sends error, cancel and success to whichever offline
     * listener is set. It is placed on the signing delegate before
     * EnvelopeUtils.updateEnvelopeToSync runs, so it is already in place when the update starts.
     */
    private fun updateEnvelopeToSync(templateId: String, envelope: DSEnvelope) {
        DSMLog.d(TAG, "Updating the envelope to sync")

        // Set this listener to the offline signing to receive all of the callbacks
        DocuSign.getInstance().signingDelegate.offlineSigningListener = object : DSOfflineSigningListener {
            override fun onError(exception: DSSigningException) {
                DSMLog.e(TAG, exception)
                offlineUseTemplateListener?.onError(DSTemplateException(exception.message))
                offlineUseTemplateWithPhotoListener?.onError(DSTemplateException(exception.message))
            }

            override fun onCancel(envelopeId: String) {
                DSMLog.i(TAG, "Saving envelope $envelopeId canceled")
                offlineUseTemplateListener?.onCancel(templateId, envelopeId)
                offlineUseTemplateWithPhotoListener?.onCancel(templateId, envelopeId)
            }

            // Success here means the envelope was saved for sync, not signed. Both listener types
            // get the same onComplete.
            override fun onSuccess(envelopeId: String) {
                DSMLog.d(TAG, "Envelope saved successfully")
                offlineUseTemplateListener?.onComplete(envelopeId)
                offlineUseTemplateWithPhotoListener?.onComplete(envelopeId)
            }
        }

        // Sets the envelope to sync
        EnvelopeUtils.updateEnvelopeToSync(null, envelope, TAG)
    }

    /**
     * Builds the recipient-screen telemetry event. Recipients are serialised as a JSON array of
     * id, type, routing order and role name, and the screen setting is recorded. The event
     * category depends on the signing mode.
     */
    internal fun cacheTemplateScreenTelemetry(envelopeId: String, envelope: DSEnvelope, isOfflineSigning: Boolean) {
        val properties = HashMap<String, String>()
        properties["success"] = Status.YES.state
        properties["envelopeID"] = envelopeId
        properties["created_from_template"] = Status.YES.state

        // Creating recipients_routing_order
        val recipientsList: ArrayList<TelemetryRecipient> = ArrayList()
        // A null recipient list leaves recipientsList empty, and Gson then writes "[]".
        envelope.recipients?.forEach { recipient ->
            recipientsList.add(TelemetryRecipient(recipient.recipientId.toString(),
                    recipient.type, recipient.routingOrder, recipient.roleName))
        }

        val recipientsJson = DSMUtils.getGson().toJson(recipientsList)
        properties["recipients_routing_order"] = recipientsJson

        // Appending displaytemplaterecipientsscreen boolean
        val customSettings: DSCustomSettings? = DocuSign.getInstance().customSettingsDelegate.customSettings
        // "No" only when settings exist and the flag is explicitly false. Null settings or a null
        // flag give "Yes", matching the test that chooses the online path.
        properties["display_template_recip_screen_setting"] = if (customSettings == null ||
                customSettings.displayTemplateRecipientsScreen != false) {
            "Yes"
        } else {
            "No"
        }

        // startOfflineSigning passes true and the online server-create path passes false. The
        // events differ only in category, not in properties.
        if (isOfflineSigning) {
            DocuSign.getInstance().telemetryDelegate.cacheTelemetryEvent(
                TelemetryEventCategory.TEMPLATE_RECIPIENT_SCREEN.category,
                TelemetryEventCategory.TEMPLATE_RECIPIENT_SCREEN.event, properties
            )
        } else {
            DocuSign.getInstance().telemetryDelegate.cacheTelemetryEvent(
                TelemetryEventCategory.ONLINE_SIGNING_TEMPLATE_RECIPIENT_SCREEN.category,
                TelemetryEventCategory.ONLINE_SIGNING_TEMPLATE_RECIPIENT_SCREEN.event, properties
            )
        }
    }
}
