/*
 * Reads and writes a set of SDK-wide switches, plus a chosen language, in a preference store
 * reached through DSISharedPreferences, with one setter and one getter per switch. Every method
 * has the same shape. It asks the monitoring agent of the DSMCore singleton for a tracking id,
 * touches exactly one preference, and passes that id back through postProcess. Each call builds
 * its own DSISharedPreferences from the Context it is given, so no method here caches a flag and
 * the store is the only place the values live. When monitoringAgent is null, the safe calls skip
 * both preProcess and postProcess, and the preference access still runs.
 */
package com.dalvoza.androidsdk.delegates

import android.content.Context
import android.os.Build

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.dsmodels.DSCustomSettings
import com.dalvoza.androidsdk.dsmodels.DSLanguage

/**
 * Groups the custom-settings accessors. Every method takes a Context only to build the preference
 * store, so a caller must supply a valid Context on each call.
 */
class DSCustomSettingsDelegate: DSBaseDelegate() {
    /**
     * Nullable holder for a DSCustomSettings object. It stays null until something assigns it.
     */
    var customSettings: DSCustomSettings? = null

    @Throws(DSMCoreException::class)
    fun enableParallelSyncing(context: Context, enabled: Boolean) {
        // The anonymous object {} is declared inside this method, so its enclosingClass is
        // DSCustomSettingsDelegate and its enclosingMethod is this function. Those two names label
        // the monitored call. If monitoringAgent is null, the id is null and preProcess never
        // runs.
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        // The write sits between preProcess and postProcess, so the monitored span covers it.
        DSISharedPreferences(context).enableParallelSyncing = enabled
        // DSMCore.getInstance() is called again here instead of reusing the agent from above, and
        // the id from preProcess is handed back unchanged.
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
    }

    /**
     * Returns whatever the store currently holds for enableParallelSyncing. There is no
     * transformation or fallback in this method.
     */
    @Throws(DSMCoreException::class)
    fun isParallelSyncingEnabled(context: Context): Boolean {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        // postProcess runs before the read, so the preference lookup on the next line falls after
        // the monitored span.
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        return DSISharedPreferences(context).enableParallelSyncing
    }

    /**
     * Stores the captive-signing branding switch as given. true and false are written as-is.
     */
    @Throws(DSMCoreException::class)
    fun enableBrandingInCaptiveSigning(context: Context, enable: Boolean) {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        DSISharedPreferences(context).enableBrandingInCaptiveSigning = enable
    }

    /**
     * Reads the captive-signing branding switch back from a fresh DSISharedPreferences.
     */
    @Throws(DSMCoreException::class)
    fun isBrandingInCaptiveSigningEnabled(context: Context): Boolean {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        return DSISharedPreferences(context).enableBrandingInCaptiveSigning
    }

    /**
     * Only language.languageCode is persisted, not the enum itself. getLanguage rebuilds the
     * DSLanguage from that code.
     */
    @Throws(DSMCoreException::class)
    fun setLanguage(context: Context,language: DSLanguage){
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        // Writing the code, rather than the enum name, ties the stored value to
        // DSLanguage.languageCode. Any lookup must match on that field.
        DSISharedPreferences(context).languageCode = language.languageCode
    }

    @Throws(DSMCoreException::class)
    fun getLanguage(context: Context): DSLanguage? {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        val selectedLanguageCode = DSISharedPreferences(context).languageCode
        // Scans DSLanguage.values() in declaration order, keeps the entries whose languageCode
        // equals the stored code, and takes the first. For example, if two entries shared a code,
        // the earlier one would be returned. If none match, firstOrNull yields null.
        val selectedLanguage = DSLanguage.values().filter { it.languageCode == selectedLanguageCode }.firstOrNull()
        // The lookup above ran before postProcess, so it is inside the monitored span.
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        return selectedLanguage
    }

    /**
     * Stores the offline sign-with-photo switch exactly as passed.
     */
    @Throws(DSMCoreException::class)
    fun enableSignWithPhotoOfflineSigning(context: Context, enable: Boolean) {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        DSISharedPreferences(context).enableSignWithPhotoOfflineSigning = enable
    }

    /**
     * Reads the offline sign-with-photo switch from the preference store.
     */
    @Throws(DSMCoreException::class)
    fun isSignWithPhotoOfflineSigningEnabled(context: Context): Boolean {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        return DSISharedPreferences(context).enableSignWithPhotoOfflineSigning
    }

    /**
     * Writes enable into handleSignWithPhotoCapture. The method name says "set", but it is the
     * same boolean store pattern as the enable* setters.
     */
    @Throws(DSMCoreException::class)
    fun setHandleSignWithPhotoCapture(context: Context, enable: Boolean) {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        DSISharedPreferences(context).handleSignWithPhotoCapture = enable
    }

    /**
     * Returns the stored handleSignWithPhotoCapture value.
     */
    @Throws(DSMCoreException::class)
    fun isHandleSignWithPhotoCaptureEnabled(context: Context): Boolean {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        return DSISharedPreferences(context).handleSignWithPhotoCapture
    }

    /**
     * disable defaults to false, so disableNativeComponentsInOnlineSigning(context) with no second
     * argument stores false and turns native components back on.
     */
    @Throws(DSMCoreException::class)
    fun disableNativeComponentsInOnlineSigning(
        context: Context,
        disable: Boolean = false
    ) {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        DSISharedPreferences(context).disableNativeComponentsInOnlineSigning = disable
    }

    /**
     * Returns true when native components in online signing have been stored as disabled.
     */
    @Throws(DSMCoreException::class)
    fun isNativeComponentsInOnlineSigningDisabled(
        context: Context
    ): Boolean {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        return DSISharedPreferences(context).disableNativeComponentsInOnlineSigning
    }

    /**
     * enable defaults to false, so calling with only a Context stores false for the pre-configured
     * offline signature.
     */
    @Throws(DSMCoreException::class)
    fun enablePreConfiguredSignatureInOfflineSigning(
        context: Context,
        enable: Boolean = false
    ) {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        DSISharedPreferences(context).enablePreConfiguredSignatureInOfflineSigning = enable
    }

    /**
     * Reads back the pre-configured offline signature switch.
     */
    @Throws(DSMCoreException::class)
    fun isPreConfiguredSignatureInOfflineSigningEnabled(
        context: Context,
    ): Boolean {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        return DSISharedPreferences(context).enablePreConfiguredSignatureInOfflineSigning
    }

    /**
     * disable defaults to false. Omitting it writes false, which means the signing-complete screen
     * is not disabled.
     */
    @Throws(DSMCoreException::class)
    fun disableSigningCompleteScreen(
        context: Context,
        disable: Boolean = false
    ) {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        DSISharedPreferences(context).disableSigningCompleteScreen = disable
    }

    /**
     * Returns the stored disableSigningCompleteScreen value.
     */
    @Throws(DSMCoreException::class)
    fun isSigningCompleteScreenDisabled(
        context: Context,
    ): Boolean {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        return DSISharedPreferences(context).disableSigningCompleteScreen
    }

    /**
     * Stores the performance-monitoring switch. This method does not consult the switch before
     * calling the monitoring agent: pre- and postProcess run whenever monitoringAgent is non-null.
     */
    @Throws(DSMCoreException::class)
    fun enablePerformanceMonitoring(
        context: Context,
        enable: Boolean
    ) {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        // The write lies between preProcess and postProcess, inside the monitored span.
        DSISharedPreferences(context).enablePerformanceMonitoring = enable
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
    }

    /**
     * Returns the stored performance-monitoring switch.
     */
    @Throws(DSMCoreException::class)
    fun isPerformanceMonitoringEnabled(
        context: Context,
    ): Boolean {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        // The value is captured into isEnabled before postProcess, so the read is measured and the
        // captured value is what gets returned.
        val isEnabled = DSISharedPreferences(context).enablePerformanceMonitoring
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        return isEnabled
    }

    /**
     * Stores whether the title-bar menu is disabled on the offline signing screen.
     */
    @Throws(DSMCoreException::class)
    fun disableMenuInTitleBarInOfflineSigningScreen(
        context: Context,
        disable: Boolean
    ) {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSISharedPreferences(context).disableMenuInTitleBarInOfflineSigningScreen = disable
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
    }

    /**
     * Reads the title-bar menu switch for the offline signing screen. The stored preference name
     * ends in Screen, though this method name does not.
     */
    @Throws(DSMCoreException::class)
    fun isMenuInTitleBarInOfflineSigningDisabled(
        context: Context,
    ): Boolean {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        // The read is captured before postProcess, in the same way as
        // isPerformanceMonitoringEnabled.
        val isDisabled = DSISharedPreferences(context).disableMenuInTitleBarInOfflineSigningScreen
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        return isDisabled
    }

    /**
     * Visibility of the decline-to-sign option in online signing.
     */
    @Throws(DSMCoreException::class)
    fun setDeclineToSignOnlineSigningOptionVisibility(
        context: Context,
        visible: Boolean
    ) {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        // Unlike most setters here, this one goes through a DSISharedPreferences method rather
        // than a property assignment.
        DSISharedPreferences(context).setDeclineToSignOnlineSigningOptionVisibility(visible)
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
    }

    /**
     * Returns the decline-to-sign visibility through the matching DSISharedPreferences method.
     */
    @Throws(DSMCoreException::class)
    fun isDeclineToSignOnlineSigningOptionVisible(
        context: Context,
    ): Boolean {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        return DSISharedPreferences(context).isDeclineToSignOnlineSigningOptionVisible()
    }

    /**
     * The parameter is named visible, but its value is written to isThirdPartyAllowContentAccess.
     */
    @Throws(DSMCoreException::class)
    fun enableThirdPartyContentAccess(
        context: Context,
        visible: Boolean
    ) {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        // A plain property assignment; the stored boolean equals the visible argument.
        DSISharedPreferences(context).isThirdPartyAllowContentAccess = visible
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
    }

    /**
     * Returns isThirdPartyAllowContentAccess from the store.
     */
    @Throws(DSMCoreException::class)
    fun isThirdPartyContentAccessEnable(
        context: Context,
    ): Boolean {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        return DSISharedPreferences(context).isThirdPartyAllowContentAccess
    }

    /**
     * Here visible is passed to DSISharedPreferences.enableFileAccess rather than assigned to a
     * property.
     */
    @Throws(DSMCoreException::class)
    fun enableFileAccess(
        context: Context,
        visible: Boolean
    ) {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSISharedPreferences(context).enableFileAccess(visible)
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
    }

    /**
     * Reads file access through isFileAccessEnable(), a method call rather than a property.
     */
    @Throws(DSMCoreException::class)
    fun isFileAccessEnable(
        context: Context,
    ): Boolean {
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        return DSISharedPreferences(context).isFileAccessEnable()
    }

    /**
     * Writes only on API 23 (Build.VERSION_CODES.M) and above.
     */
    @Throws(DSMCoreException::class)
    fun enableFileEncryption(
        context: Context,
        enable: Boolean
    ){
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        // On an older device the branch is skipped. The call still runs pre- and postProcess but
        // leaves the stored value untouched, so a later isFileEncryptionEnabled returns whatever
        // was there before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DSISharedPreferences(context).enableFileEncryption(enable)
        }
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
    }

    /**
     * The read is not gated by an SDK check, so it returns the stored value on every API level.
     */
    @Throws(DSMCoreException::class)
    fun isFileEncryptionEnabled(
        context: Context,
    ): Boolean{
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        return DSISharedPreferences(context).isFileEncryptionEnabled
    }

    /**
     * Like enableFileEncryption, this setter changes the store only on API 23 and above.
     */
    @Throws(DSMCoreException::class)
    fun enableDomStorage(
        context: Context,
        enable: Boolean
    ){
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        // Below API 23, enableDomStorage(enable) is never called, so DOM storage keeps its prior
        // stored setting whatever value is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DSISharedPreferences(context).enableDomStorage(enable)
        }
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
    }

    /**
     * Reads DOM storage through isDomStorageEnabled() with no SDK check.
     */
    @Throws(DSMCoreException::class)
    fun isDomStorageEnabled(
        context: Context,
    ): Boolean{
        val performanceMonitoringId = DSMCore.getInstance().monitoringAgent
            ?.preProcess(
                object {}.javaClass.enclosingClass?.simpleName,
                object {}.javaClass.enclosingMethod?.name
            )
        // postProcess closes the span before the read, as in most getters here.
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceMonitoringId)
        return DSISharedPreferences(context).isDomStorageEnabled()
    }
}
