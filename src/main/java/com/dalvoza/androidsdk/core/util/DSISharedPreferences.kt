package com.dalvoza.androidsdk.core.util

import android.content.Context
import android.content.SharedPreferences
import com.dalvoza.esign.model.AccountSettingsInformation
import java.io.File
import java.util.Locale

/**
 * Provides a centralized access to handle various SharedPreferences operations like storing/fetching
 * string, boolean, int, long values
 *
 * @property allowOfflineSigning Boolean value indicating whether offline signing is allowed or not
 * @property recipientsCanSignOffline Boolean value indicating whether recipients can sign offline or not
 * @property isAuthNeeded Boolean value indicating whether authentication is needed or not.
 * @property canSignOnMobile Boolean value indicating whether signing on mobile is allowed or not
 * @property languageCode Language code for the preferred language
 * @property enableSignWithPhotoOfflineSigning value indicating whether sign with photo during offline signing is
 * enabled or not
 * @property serverSignDateFormat Date format in which signing date will be displayed from server
 * @property includeAccountSettingsWhileLogin boolean value indicating whether account settings needs to be included
 * after user logged in successfully
 * @property displayTemplateRecipientsScreen Boolean value indicating whether users can edit template recipients or not
 * @property includeConsumerDisclosureWhileLogin Boolean value indicating whether consumer disclosure needs to be
 * included after user logged in successfully
 * @property enableParallelSyncing Boolean value indicating whether syncing of envelope recipients and documents can be
 * performed on a single thread or parallel.
 * @property disableMenuInTitleBarInOfflineSigningScreen Boolean value indicating whether Menu in navigation bar needs
 * to be hidden or not
 * @property disableNativeComponentsInOnlineSigning Boolean value indicating whether native components should be
 * disabled in online signing flow or not.
 * @property enableBrandingInCaptiveSigning Boolean value indicating whether branding is enabled in captive signing or
 * not
 * @property allowScreenCapture Boolean value indicating whether screen capture needs to allowed or disallowed
 * @property inSessionEnabled Boolean value indicating whether inSessionEnabled or not
 * @property disableSigningCompleteScreen Boolean value indicating whether signing complete screen should be shown or not
 * @property enablePerformanceMonitoring Boolean value indicating whether performance monitoring needs to be enabled
 * or not
 * */
class DSISharedPreferences(private val context: Context) {

    /**
     * The lazy delegate opens the preferences once, on first use. Every later call reuses that
     * same instance.
     */
    private val sharedPreferencesDelegate = lazy { initPreferences() }
    private fun getSharedPreferences(): SharedPreferences? = sharedPreferencesDelegate.value

    private fun initPreferences(): SharedPreferences? {
        // The application context is used so this object does not hold a shorter-lived context,
        // such as an Activity, alive.
        return context.applicationContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * right after a put already sees the new value.
     */
    fun putString(key: String, value: String) {
        getSharedPreferences()?.edit()?.putString(key, value)?.apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        getSharedPreferences()?.edit()?.putBoolean(key, value)?.apply()
    }

    fun putInt(key: String, value: Int) {
        getSharedPreferences()?.edit()?.putInt(key, value)?.apply()
    }

    fun putLong(key: String, value: Long) {
        getSharedPreferences()?.edit()?.putLong(key, value)?.apply()
    }

    fun remove(key: String) {
        getSharedPreferences()?.edit()?.remove(key)?.apply()
    }

    /**
     * Returns null when the key is absent.
     */
    fun getString(key: String): String? {
        return getSharedPreferences()?.getString(key, null)
    }

    /**
     * The result is nullable only because the preferences handle is. The properties below unwrap
     * it with the same default they pass in.
     */
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean? {
        return getSharedPreferences()?.getBoolean(key, defaultValue)
    }

    /**
     * A missing key reads as -1, the same as a stored -1. Use containsKey to tell them apart.
     */
    fun getInt(key: String): Int? {
        return getSharedPreferences()?.getInt(key, -1)
    }

    /**
     * As with getInt, a missing key reads as -1L.
     */
    fun getLong(key: String): Long? {
        return getSharedPreferences()?.getLong(key, -1L)
    }

    /**
     * Returns false when the preferences could not be opened.
     */
    fun containsKey(key: String): Boolean {
        return getSharedPreferences()?.contains(key) == true
    }

    var allowOfflineSigning: Boolean
        get() = getBoolean(ALLOW_OFFLINE_SIGNING) ?: false
        set(allow) { putBoolean(ALLOW_OFFLINE_SIGNING, allow) }

    var recipientsCanSignOffline: Boolean
        get() = getBoolean(RECIPIENTS_CAN_SIGN_OFFLINE) ?: false
        set(canSign) { putBoolean(RECIPIENTS_CAN_SIGN_OFFLINE, canSign) }

    /**
     * Java callers see canSignOnMobile() instead of getCanSignOnMobile().
     */
    @get:JvmName("canSignOnMobile")
    var canSignOnMobile: Boolean
        get() = getBoolean(CAN_SIGN_ON_MOBILE, true) ?: true
        set(canSign) { putBoolean(CAN_SIGN_ON_MOBILE, canSign) }

    var inSessionEnabled: Boolean
        get() = getBoolean(IN_SESSION_ENABLED, true) ?: true
        set(enabled) { putBoolean(IN_SESSION_ENABLED, enabled) }

    fun setSignDateFormat(formatValue: String) {
        putString(SIGN_DATE_FORMAT, formatValue)
    }

    fun getSignDateFormat(): String? = getString(SIGN_DATE_FORMAT)

    /**
     * Falls back to MM/dd/yyyy until an account date format has been stored.
     */
    var serverSignDateFormat: String
        get() = getString(SERVER_SIGN_DATE_FORMAT) ?: DSMDateFormat.MM_DD_YYYY.dateFormat
        set(serverDateFormat) { putString(SERVER_SIGN_DATE_FORMAT, serverDateFormat) }

    var includeAccountSettingsWhileLogin: Boolean
        get() = getBoolean(INCLUDE_ACCOUNT_SETTINGS_WHILE_LOGIN, true) ?: true
        set(include) { putBoolean(INCLUDE_ACCOUNT_SETTINGS_WHILE_LOGIN, include) }

    var displayTemplateRecipientsScreen: Boolean
        get() = getBoolean(DISPLAY_TEMPLATE_RECIPIENTS_SCREEN, true) ?: true
        set(display) { putBoolean(DISPLAY_TEMPLATE_RECIPIENTS_SCREEN, display) }

    var includeConsumerDisclosureWhileLogin: Boolean
        get() = getBoolean(INCLUDE_CONSUMER_DISCLOSURE_WHILE_LOGIN, true) ?: true
        set(include) { putBoolean(INCLUDE_CONSUMER_DISCLOSURE_WHILE_LOGIN, include) }

    var enableParallelSyncing: Boolean
        get() = getBoolean(ENABLE_PARALLEL_SYNCING) ?: false
        set(enable) { putBoolean(ENABLE_PARALLEL_SYNCING, enable) }

    var allowScreenCapture: Boolean
        get() = getBoolean(ALLOW_SCREEN_CAPTURE, false) ?: false
        set(enable) { putBoolean(ALLOW_SCREEN_CAPTURE, enable) }

    var enableBrandingInCaptiveSigning: Boolean
        get() = getBoolean(ENABLE_BRANDING_CAPTIVE_SIGNING) ?: false
        set(enable) { putBoolean(ENABLE_BRANDING_CAPTIVE_SIGNING, enable) }

    var languageCode: String
        get() {
            val languageCode = getString(LANGUAGE_CODE)
            // The device locale is used when nothing is stored. This fallback is not written back,
            // so it follows later locale changes.
            return languageCode ?: Locale.getDefault().language
        }
        set(language) { putString(LANGUAGE_CODE, language) }

    var enableSignWithPhotoOfflineSigning: Boolean
        get() = getBoolean(ENABLE_SIGN_WITH_PHOTO_OFFLINE_SIGNING) ?: false
        set(enable) { putBoolean(ENABLE_SIGN_WITH_PHOTO_OFFLINE_SIGNING, enable) }

    var handleSignWithPhotoCapture: Boolean
        get() = getBoolean(HANDLE_SIGN_WITH_PHOTO_CAPTURE) ?: false
        // If a developer is handling the capture part, then this flag is set.
        set(enable) { putBoolean(HANDLE_SIGN_WITH_PHOTO_CAPTURE, enable) }

    var disableNativeComponentsInOnlineSigning: Boolean
        get() = getBoolean(DISABLE_NATIVE_COMPONENTS_ONLINE_SIGNING) ?: false
        set(enable) { putBoolean(DISABLE_NATIVE_COMPONENTS_ONLINE_SIGNING, enable) }

    var enablePreConfiguredSignatureInOfflineSigning: Boolean
        get() = getBoolean(ENABLE_PRE_CONFIGURED_SIGNATURE_IN_OFFLINE_SIGNING, false) ?: false
        set(enable) { putBoolean(ENABLE_PRE_CONFIGURED_SIGNATURE_IN_OFFLINE_SIGNING, enable) }

    var disableSigningCompleteScreen: Boolean
        get() = getBoolean(DISABLE_SIGNING_COMPLETE_SCREEN, false) ?: false
        set(enable) { putBoolean(DISABLE_SIGNING_COMPLETE_SCREEN, enable) }

    var enablePerformanceMonitoring: Boolean
        get() = getBoolean(ENABLE_PERFORMANCE_MONITORING, false) ?: false
        set(enable) { putBoolean(ENABLE_PERFORMANCE_MONITORING, enable) }

    var disableMenuInTitleBarInOfflineSigningScreen: Boolean
        get() = getBoolean(DISABLE_MENU_TITLE_BAR_OFFLINE_SIGNING_SCREEN, false) ?: false
        set(enable) {
            putBoolean(DISABLE_MENU_TITLE_BAR_OFFLINE_SIGNING_SCREEN, enable)
        }

    var isAuthNeeded: Boolean
        get() = getBoolean(AUTH_REQUIRED, true) ?: true
        set(enable) { putBoolean(AUTH_REQUIRED, enable) }

    fun setDeclineToSignOnlineSigningOptionVisibility(visible: Boolean) =
        putBoolean(DECLINE_OPTION_VISIBLE, visible)

    fun isDeclineToSignOnlineSigningOptionVisible(): Boolean = getBoolean(DECLINE_OPTION_VISIBLE, true) ?: true

    var isThirdPartyAllowContentAccess: Boolean
        get() = getBoolean(THIRD_PARTY_ALLOW_CONTENT_ACCESS, false) ?: false
        set(visible) {
            putBoolean(THIRD_PARTY_ALLOW_CONTENT_ACCESS, visible)
        }

    /**
     * Stored as absolute paths, each followed by ":". For example, [/a/x, /b/y] becomes
     * "/a/x:/b/y:". Reading always returns a list, never null, and returns an empty list when
     * nothing is stored.
     */
    var tempFiles: List<File>?
        get() {
            val tempFilesString = getString(TEMP_FILES_PATHS)
            val tempFilesList = arrayListOf<File>()
            if (tempFilesString != null) {
                val tempFiles = tempFilesString.split(":")
                for (filePath: String in tempFiles) {
                    // The trailing ":" leaves an empty last segment after the split, as in
                    // ["/a/x", "/b/y", ""], so empty entries are skipped.
                    if (filePath.isNotEmpty()) {
                        val tempFile = File(filePath)
                        // Paths whose file no longer exists are left out, so the result can be
                        // shorter than the list last written.
                        if (tempFile.exists()) {
                            tempFilesList.add(tempFile)
                        }
                    }
                }
            }
            return tempFilesList
        }
        set(files) {
            val tempFilesBuilder = StringBuilder()
            // A null or empty list stores an empty string, which reads back as an empty list.
            files?.forEach {
                tempFilesBuilder.append(it.absolutePath)
                tempFilesBuilder.append(":")
            }
            val tempFilesString = tempFilesBuilder.toString()
            putString(TEMP_FILES_PATHS, tempFilesString)
        }

    fun enableFileAccess(enable: Boolean) = putBoolean(ENABLE_FILE_ACCESS, enable)

    fun isFileAccessEnable(): Boolean = getBoolean(ENABLE_FILE_ACCESS, false) ?: false

    fun disableThirdPartyUrls(disable: Boolean) = putBoolean(DISABLE_THIRD_PARTY_URLS, disable)

    fun isThirdPartyUrlsDisabled(): Boolean = getBoolean(DISABLE_THIRD_PARTY_URLS, false) ?: false

    fun enableAnchorStringsDuringSync(enable: Boolean) = putBoolean(ENABLE_ANCHOR_STRINGS_DURING_SYNC, enable)

    fun isAnchorStringsDuringSyncEnabled(): Boolean = getBoolean(ENABLE_ANCHOR_STRINGS_DURING_SYNC, false) ?: false

    fun enableFileEncryption(enable: Boolean) = putBoolean(ENABLE_FILE_ENCRYPTION, enable)

    val isFileEncryptionEnabled: Boolean get() = getBoolean(ENABLE_FILE_ENCRYPTION, false) ?: false

    fun enableDomStorage(enable: Boolean) = putBoolean(ENABLE_DOM_STORAGE, enable)

    fun isDomStorageEnabled(): Boolean = getBoolean(ENABLE_DOM_STORAGE, true) ?: true

    fun setSignInEachLocation(enable: Boolean) = putBoolean(ENABLE_SIGN_IN_EACH_LOCATION, enable)

    fun isSignInEachLocationEnabled(): Boolean = getBoolean(ENABLE_SIGN_IN_EACH_LOCATION, false) ?: false

    /**
     * Copies account settings into preferences. Each string flag becomes true only when it equals
     * "true", ignoring case; any other text counts as false. An absent flag is stored as the same
     * default its getter uses.
     */
    fun storeAccountSettingsValues(accountSettingInformation: AccountSettingsInformation) {
        allowOfflineSigning = if (accountSettingInformation.allowOfflineSigning != null) {
            accountSettingInformation.allowOfflineSigning.toBoolean()
        } else {
            false
        }

        recipientsCanSignOffline = if (accountSettingInformation.recipientsCanSignOffline != null) {
            accountSettingInformation.recipientsCanSignOffline.toBoolean()
        } else {
            false
        }
        // Mobile signing and in-session default to true when the account omits them, unlike the
        // offline flags, which default to false.
        canSignOnMobile = if (accountSettingInformation.signerCanSignOnMobile != null) {
            accountSettingInformation.signerCanSignOnMobile.toBoolean()
        } else {
            true
        }
        inSessionEnabled = if (accountSettingInformation.inSessionEnabled != null) {
            accountSettingInformation.inSessionEnabled.toBoolean()
        } else {
            true
        }
        // An absent value and any text other than "true" both store false.
        val senderCanSignInEachLocation: Boolean = accountSettingInformation.senderCanSignInEachLocation?.toBoolean() ?: false
        setSignInEachLocation(senderCanSignInEachLocation)
        val dateFormat = accountSettingInformation.signDateFormat
        val signTimeFormat = accountSettingInformation.signTimeFormat
        val showAmPm = accountSettingInformation.signTimeShowAmPm
        // With no account date format, both stored formats keep their previous values. The time
        // format and AM/PM setting are only applied together with a date format.
        if (dateFormat != null) {
            val accountDateFormat = DSMDateUtils.getAccountDateFormat(dateFormat, signTimeFormat, showAmPm)
            // The same derived format goes into both keys, so getSignDateFormat and
            // serverSignDateFormat agree after this call.
            setSignDateFormat(accountDateFormat)
            serverSignDateFormat = accountDateFormat
        }
    }

    companion object {
        const val SHARED_PREFERENCE_NAME = "DocuSignAndroidSDK"
        const val TEMP_FILES_PATHS = "TempFilesPaths"
        const val ALLOW_OFFLINE_SIGNING = "AllowOfflineSigning"
        const val RECIPIENTS_CAN_SIGN_OFFLINE = "RecipientsCanSignOffline"
        const val AUTH_REQUIRED = "AuthRequired"
        const val CAN_SIGN_ON_MOBILE = "CanSignOnMobile"
        const val IN_SESSION_ENABLED = "InSessionEnabled"
        const val LANGUAGE_CODE = "Language"
        const val SERVER_SIGN_DATE_FORMAT = "StoredSignDateFormat"
        const val SIGN_DATE_FORMAT = "SignDateFormat"
        const val ENABLE_PARALLEL_SYNCING = "EnableParallelSyncing"
        const val INCLUDE_ACCOUNT_SETTINGS_WHILE_LOGIN = "IncludeAccountSettingsWhileLogin"
        const val DISPLAY_TEMPLATE_RECIPIENTS_SCREEN = "DisplayTemplateRecipientsScreen"
        const val INCLUDE_CONSUMER_DISCLOSURE_WHILE_LOGIN = "IncludeConsumerDisclosureWhileLogin"
        const val ALLOW_SCREEN_CAPTURE = "AllowScreenCapture"
        const val ENABLE_BRANDING_CAPTIVE_SIGNING = "EnableBrandingInCaptiveSigning"
        const val ENABLE_SIGN_WITH_PHOTO_OFFLINE_SIGNING = "EnableSignWithPhotoOfflineSigning"
        const val PHOTO_CAPTURED = "PhotoCaptured"
        const val HANDLE_SIGN_WITH_PHOTO_CAPTURE = "HandleSignWithPhotoCapture"
        const val DISABLE_NATIVE_COMPONENTS_ONLINE_SIGNING = "DisableNativeComponentsInOnlineSigning"
        const val DISABLE_SIGNING_COMPLETE_SCREEN = "DisableSigningCompleteScreen"
        const val DECLINE_OPTION_VISIBLE = "DeclineToSign"
        const val THIRD_PARTY_ALLOW_CONTENT_ACCESS = "ThirdPartyAllowContentAccess"
        const val ENABLE_FILE_ACCESS = "EnableFileAccess"
        const val DISABLE_THIRD_PARTY_URLS = "DisableThirdPartyUrls"
        const val ENABLE_ANCHOR_STRINGS_DURING_SYNC = "EnableAnchorStringsDuringSync"
        const val ENABLE_FILE_ENCRYPTION = "EnableFileEncryption"
        const val ENABLE_PRE_CONFIGURED_SIGNATURE_IN_OFFLINE_SIGNING = "EnablePreConfiguredSignatureInOfflineSigning"
        const val ENABLE_DOM_STORAGE = "EnableDomStorage"
        const val ENABLE_PERFORMANCE_MONITORING = "EnablePerformanceMonitoring"
        const val DISABLE_MENU_TITLE_BAR_OFFLINE_SIGNING_SCREEN = "DisableMenuInTitleBarInOfflineSigningScreen"
        const val ENABLE_SIGN_IN_EACH_LOCATION = "SignInEachLocation"
    }
}
