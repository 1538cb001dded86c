/*
 * Hooks for offline signing. handleSignOffline needs an Activity and an envelope id, while
 * handleOfflineListener takes only the template id and listeners. Both may throw core or
 * not-initialized exceptions.
 */
package com.dalvoza.androidsdk.domain.listeners

import android.app.Activity

import com.dalvoza.androidsdk.core.exceptions.DSMException
import com.dalvoza.androidsdk.exceptions.DocuSignNotInitializedException
import com.dalvoza.androidsdk.listeners.DSOfflineUseTemplateListener
import com.dalvoza.androidsdk.listeners.DSOfflineUseTemplateWithPhotoListener

interface UseOfflineEnvelopeListener {
    /**
     * Both listener parameters are nullable, so either may be absent, and templateId may also be
     * null.
     */
    @Throws(DSMException::class, DocuSignNotInitializedException::class)
    fun handleSignOffline(
        activity: Activity,
        envelopeId: String,
        templateId: String?,
        listener: DSOfflineUseTemplateListener?,
        offlineWithPhotoListener: DSOfflineUseTemplateWithPhotoListener?
    )

    @Throws(DSMException::class, DocuSignNotInitializedException::class)
    fun handleOfflineListener(
        templateId: String?,
        listener: DSOfflineUseTemplateListener?,
        offlineWithPhotoListener: DSOfflineUseTemplateWithPhotoListener?
    )
}
