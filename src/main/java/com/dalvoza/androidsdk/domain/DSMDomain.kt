package com.dalvoza.androidsdk.domain

import android.content.Context

import com.dalvoza.androidsdk.core.exceptions.DSMException
import com.dalvoza.androidsdk.domain.db.DocuSignSdkDb
import com.dalvoza.androidsdk.domain.listeners.OnlineSigningListener
import com.dalvoza.androidsdk.domain.listeners.UseOfflineEnvelopeListener
import com.dalvoza.androidsdk.dsmodels.DSAppearance
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.exceptions.DSException
import com.dalvoza.androidsdk.listeners.DSAuthenticationListener
import com.dalvoza.androidsdk.listeners.DSCaptiveSigningListener
import com.dalvoza.androidsdk.listeners.DSDrawListener
import com.dalvoza.androidsdk.listeners.DSOfflineSigningListener
import com.dalvoza.androidsdk.listeners.DSOfflineSigningWithPhotoListener
import com.dalvoza.androidsdk.listeners.DSOfflineUseTemplateListener
import com.dalvoza.androidsdk.listeners.DSOfflineUseTemplateWithPhotoListener
import com.dalvoza.androidsdk.listeners.DSOnlineSigningListener
import com.dalvoza.androidsdk.listeners.DSOnlineUseTemplateListener

/**
 * This is the class for registering callbacks for DSE
 * Be sure that once the callbacks are not needed anymore to set them to null
 *
 */
class DSMDomain private constructor() {

    /**
     * For registering callback for offline signing
     *
     */
    var offlineSigningListener: DSOfflineSigningListener? = null

    /**
     * For registering callback for offline signing with photo
     *
     */
    var offlineSigningWithPhotoListener: DSOfflineSigningWithPhotoListener? = null

    /**
     * For registering callback for online signing
     *
     */
    var onlineSigningListener: DSOnlineSigningListener? = null

    /**
     * Used for authentication
     *
     */
    var authenticationListener: DSAuthenticationListener? = null

    /**
     * Used for proxy authentication
     *
     */
    var proxyAuthenticationListener: DSAuthenticationListener? = null

    /**
     * For registering callback for Captive signing
     *
     */
    var captiveSigningListener: DSCaptiveSigningListener? = null

    /**
     * For registering callback for Offline use template
     *
     */
    var offlineUseTemplateListener: DSOfflineUseTemplateListener? = null

    /**
     * For registering callback for Offline use template with photo
     *
     */
    var offlineUseTemplateWithPhotoListener: DSOfflineUseTemplateWithPhotoListener? = null

    /**
     * For registering callback for Online use template
     *
     */
    var onlineUseTemplateListener: DSOnlineUseTemplateListener? = null

    /**
     * For registering callback for Offline use envelope
     *
     */
    var useOfflineEnvelopeListener: UseOfflineEnvelopeListener? = null

    /**
     * For registering callback for Online envelope
     *
     */
    var onlineSignListener: OnlineSigningListener? = null

    /**
     * Used to register a draw listener
     *
     */
    var drawListener: DSDrawListener? = null

    /**
     * Used to register and change appearance for the SDK views
     *
     */
    var appearance: DSAppearance? = null

    /**
     * Used to update the current online envelope
     *
     */
    var onlineEnvelope: DSEnvelope? = null

    // The Room database instance
    private var docusignSdkDb: DocuSignSdkDb? = null
    /**
     * Property for returning the Room DB to be used by the Offline Signing APIs
     */
    val docusignDb: DocuSignSdkDb?
        get() = docusignSdkDb

    companion object {

        /**
         * Message for the DSMException thrown by getInstance when init has not been called yet.
         */
        private const val INIT_ERROR = "Tried to get DSMDomain instance without calling init(). Please call the DSMDomain.init() method first."

        // Singleton instance
        @Volatile
        private var instance: DSMDomain? = null

        /**
         * Returns the object instance and sets up the Room DB
         */
        @JvmStatic
        @Throws(DSException::class)
        fun init(context: Context): DSMDomain {
            // Only the first call creates the instance and opens the database; later calls return
            // it unchanged and ignore their context.
            return instance ?: DSMDomain().apply {
                instance = this
                // This is the only place docusignSdkDb is set, so docusignDb stays null until this
                // line has run.
                docusignSdkDb = DocuSignSdkDb.getInstance(context)
            }
        }

        /**
         * Returns the object instance
         */
        @JvmStatic
        @Throws(DSMException::class)
        fun getInstance(): DSMDomain {
            // Never creates an instance: before init has run this throws DSMException carrying
            // INIT_ERROR, while init declares DSException instead.
            return instance ?: throw DSMException(errorMsg = INIT_ERROR)
        }
    }
}
