/*
 * Gathers helpers used across the SDK: hashing, Gson setup, URL normalization, name and
 * error-message parsing, device and memory queries, and building the common request headers.
 * Header building draws on several of the others. It combines the SDK version, the cached package
 * name and the app instance ID kept in the core secure store. It also adds the current network
 * type and subtype, and an XML credentials string holding the integrator key from the core
 * singleton. The only mutable state is the cached package name: setPackageName overwrites it, and
 * getPackageName fills it lazily from the first Context it sees.
 */
package com.dalvoza.androidsdk.core.util

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.TextUtils
import android.util.Base64
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.models.Network
import com.dalvoza.androidsdk.core.telemetry.models.Status
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeoutException
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlin.text.Charsets

/**
 * This class is a helper util class for random methods for the SDK.
 */
object DSMUtils {
    private var TAG: String = DSMUtils::class.java.simpleName
    private const val HASHING_ALGORITHM = "MD5"

    /***Error Constants */
    private const val UNABLE_TO_COMMUNICATE_WITH_SERVER = "unable to communicate with server"
    private const val SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException"

    /***Common API header keys and values */
    private const val KEY_DOCUSIGN_SDK = "DocuSignSDK"
    private const val KEY_ANDROID_SDK_VERSION = "AndroidSDKVersion"
    private const val KEY_APP_IDENTIFIER = "AppIdentifier"
    private const val KEY_HEADER_CLIENT_TRANSACTIONID = "X-DocuSign-ClientTransactionId"
    private const val KEY_HEADER_AUTH_HEADER_KEY = "X-DocuSign-Authentication"
    private const val KEY_HEADER_CORRELATION_TOKEN = "X-DocuSign-CorrelationToken"
    private const val NATIVE_ANDROID_SDK = "NativeAndroidSDK"

    /**
     * Key that corresponds to the value for the current SDK app instance ID
     */
    private const val KEY_APP_INSTANCE_ID = "AppInstanceID"

    /**
     * Minimum free internal disk space in bytes (1 GB)
     */
    private const val MINIMUM_DISK_SPACE = 1073741824

    /**
     * Application's package name
     */
    private var packageName: String? = null

    /**
     * Creates MD5 hash of the input string
     *
     * @param text input string
     *
     * @return md5 hash of the incoming string
     */
    fun md5Hash(text: String): String? {
        if (TextUtils.isEmpty(text)) {
            return null
        }

        val sb = StringBuilder()
        try {
            val md5 = MessageDigest.getInstance(HASHING_ALGORITHM)
            md5.update(text.toByteArray())

            val digest = md5.digest()
            // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" instead of
            // the sign-extended "ffffffff".
            for (b in digest) {
                // Not zero-padded: the keystore alias and the stored salt key are made in this form.
                sb.append(Integer.toHexString((b.toInt() and 0xFF)))
            }

            if (sb.isEmpty()) {
                return null
            }
        } catch (e: NoSuchAlgorithmException) {
            DSMLog.e(e.message)
        }

        return sb.toString()
    }

    fun getGson(): Gson {
        return GsonBuilder()
                .registerTypeAdapter(Date::class.java, DateGsonConverter())
                .create()
    }

    fun clearWebViewCookies() {
        val cookieManager: CookieManager = CookieManager.getInstance()
        // removeAllCookies exists from API 21; older releases use the deprecated call. Passing
        // null means no completion callback is wanted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null)
        } else {
            @Suppress("deprecation")
            cookieManager.removeAllCookie()
        }
    }

    /**
     * Get the size of available(free) internal memory
     *
     * @return Size of free memory if everything is fine, -1 if an error happened
     */
    private val availableInternalDiskSpace: Long
        get() {
            try {
                // StatFs on the data directory measures the partition that app-internal storage
                // lives on, and availableBytes counts only the bytes usable by the app.
                val stat = StatFs(Environment.getDataDirectory().path)

                return stat.availableBytes
            } catch (e: Exception) {
                DSMLog.e(TAG, "Error getting internal memory size: " + e.message)

                return -1
            }
        }

    fun hasEnoughDiskSpace(): Boolean {
        // A failed measurement yields -1, which is below the threshold, so an error is reported as
        // not enough space.
        return availableInternalDiskSpace >= MINIMUM_DISK_SPACE
    }

    /**
     * This method returns the requestUrl based on baseUrl provided with a trailing slash
     *
     * @param baseUrl Base URL of an account
     *
     * @return request url
     */
    fun appendRestApiPathToBaseUrl(baseUrl: String): String {
        return appendTrailingSlash(baseUrl) + "restapi/"
    }

    /**
     * This method will change legacy base url into base url by keeping only its scheme and host
     *
     * @param legacyBaseUrl Account base Url
     *
     * @return base URL
     */
    fun getBaseUrlFromLegacyBaseUrl(legacyBaseUrl: String): String {
        var baseUrl = legacyBaseUrl
        try {
            val requestUri = URI(legacyBaseUrl.trim())
            if (requestUri.scheme != null && requestUri.host != null) {
                baseUrl = DSMServerAddress.of(appendTrailingSlash(requestUri.scheme + "://" + requestUri.host))
            }
        } catch (e: URISyntaxException) {
            DSMLog.e(TAG, "Unable to parse String into URI", e)
        }

        return baseUrl
    }

    /**
     * This method will append trailing slash if not found.
     *
     * @param originalString original string
     *
     * @return request URL
     */
    private fun appendTrailingSlash(originalString: String): String {
        var originalStr = originalString
        originalStr = originalStr.trim()
        if (TextUtils.isEmpty(originalStr))
            return ""

        // Trimming happens first, so "host/ " already counts as ending in a slash and gets no
        // second one.
        if (originalStr.substring(originalStr.length - 1) != "/") {
            originalStr += "/"
        }

        return originalStr
    }

    /**
     * Email validation
     *
     * @param email email to be validated
     *
     * @return true if email is valid, false otherwise
     */
    fun isEmailValid(email: String?): Boolean {
        // toString() is only reached when isEmpty was false, so email is non-null there.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.toString())
                .matches()
    }

    @Throws(IOException::class)
    fun deleteDocumentFileByUri(uri: String) {
        val docFile = File(uri)

        try {
            // If the plain path still exists, the canonical path is deleted too, which resolves
            // symlinks and relative segments. canonicalFile can throw IOException, which reaches
            // the caller; only SecurityException is logged and swallowed.
            docFile.delete()
            if (docFile.exists()) {
                docFile.canonicalFile.delete()
            }
        } catch (securityException: SecurityException) {
            DSMLog.e(TAG, "Unable to delete file at $uri", securityException)
        }
    }

    @Throws(DSMCoreException::class)
    fun getCommonApiHeaders(context: Context, traceToken: String): MutableMap<String, String> {
        val networkAndAvailability: Network =
                DSMNetworkUtils.getInstance().getNetworkAndAvailability()
        // The client transaction ID has the form "<instanceId>_<type>_<subType>". Building the map
        // may create and persist the instance ID on first use, and the map is mutable so callers
        // can add their own headers.
        return mutableMapOf(
                KEY_DOCUSIGN_SDK to NATIVE_ANDROID_SDK,
                KEY_ANDROID_SDK_VERSION to getSDKVersion(),
                KEY_APP_IDENTIFIER to getPackageName(context),
                KEY_HEADER_CLIENT_TRANSACTIONID to getAppInstanceId() + "_" +
                networkAndAvailability.type + "_" + networkAndAvailability.subType,
                KEY_HEADER_AUTH_HEADER_KEY to getDocuSignAuthHeader(),
                KEY_HEADER_CORRELATION_TOKEN to traceToken
        )
    }

    fun setPackageName(packageName: String) {
        DSMUtils.packageName = packageName
    }

    @Throws(DSMCoreException::class)
    private fun getDocuSignAuthHeader(): String {
        var docuSignCredentialHeader: String =
                "<DocuSignCredentials><IntegratorKey>%s</IntegratorKey></DocuSignCredentials>"

        // Locale.US keeps the formatting independent of the device locale.
        docuSignCredentialHeader = String.format(Locale.US, docuSignCredentialHeader,
                DSMCore.getInstance().integratorKey)

        return docuSignCredentialHeader
    }

    fun getPackageName(context: Context): String {
        // After the first call the stored name is returned even for a different Context, until
        // setPackageName replaces it.
        if (packageName == null)
            packageName = context.packageName

        return packageName as String
    }

    val deviceName: String
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL

            // The comparison is case-sensitive. Manufacturer "M" with model "M 1" gives "M 1";
            // with model "Z" it gives "M Z".
            return if (model.startsWith(manufacturer)) {
                model
            } else {
                manufacturer + " " + model
            }
        }

    fun getDeviceRAMInfo(context: Context): Pair<String, String> {
        // Returns the available memory in bytes as a decimal string, paired with the Status YES or
        // NO state for the low-memory flag. Any failure yields two empty strings.
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            val availableMemory = memoryInfo.availMem.toString()
            val lowMemory = when (memoryInfo.lowMemory) {
                true -> Status.YES.state
                else -> Status.NO.state
            }

            Pair(availableMemory, lowMemory)
        } catch (e: Exception) {
            Pair("", "")
        }
    }

    fun decode(value: String): String {
        var decodedStr: String

        // Reverses the input, Base64-decodes it, reads the bytes as UTF-8 and strips every '-'.
        // The rest is read in groups of three: one decimal digit, then two hex digits. Each group
        // becomes one character whose code is the digit XOR the hex value; for example, "1" and
        // "41" give 1 xor 0x41 = 0x40. A trailing group shorter than three characters makes
        // substring throw, and invalid Base64 makes Base64.decode throw.
        val reversedKeyUnencoded = StringBuilder(value).reverse().toString()

        val mChar = Base64.decode(reversedKeyUnencoded, Base64.NO_WRAP)

        var decodedString = ""
        if (mChar != null) {
            val unencoded = mChar.toString(Charsets.UTF_8).replace("-", "")

            var i = 0

            while (i < unencoded.length) {

                val hx = unencoded.substring(i + 1, i + 3)
                val num = Integer.parseInt(hx, 16)
                val third = unencoded[i].toString().toInt() xor num

                decodedString += third.toChar()

                i += 3
            }
        }
        decodedStr = decodedString

        return decodedStr
    }

    fun getFirstName(fullName: String?): String? {
        // Splits on single spaces, so a leading space makes the first part "" rather than the
        // first word; split always returns at least one element, so first() does not throw.
        return fullName?.split(" ")?.first()
    }

    fun getLastName(fullName: String?): String? {
        val split = fullName?.split(" ")
        if (split.isNullOrEmpty()) {
            return null
        }
        // One word gives null; two or more give the last word, so "a b c" yields "c". A trailing
        // space makes the last part "".
        return when (split.size) {
            1 -> null
            2 -> split.last()
            else -> split.last()
        }
    }

    fun isTimeOutException(exception: Exception?): Boolean {
        if (exception is TimeoutException || exception is SocketTimeoutException) {
            return true
        }
        // The message checks run on the trimmed, lowercased message; a null exception or message
        // leaves all three checks false.
        val newMessage = exception?.message?.trim()?.lowercase(Locale.ENGLISH)

        val timeoutRegex =
                try {
                    // Matches "timeout", "time out" and "timed out" anywhere in the message,
                    // because find() is used rather than matches().
                    Pattern.compile("time[d\\s]*out")
                } catch (e: PatternSyntaxException) {
                    DSMLog.e(TAG, "error in pattern syntax", e)
                    null
                }

        return (newMessage?.contains(UNABLE_TO_COMMUNICATE_WITH_SERVER) == true ||
                newMessage?.contains(SOCKET_TIMEOUT_EXCEPTION) == true ||
                timeoutRegex?.matcher(newMessage ?: "")?.find() == true)
    }

    fun hasSignificantCharacters(string: String?): Boolean {
        // True when at least one non-whitespace character remains; null gives false.
        return string?.replace("\\s".toRegex(), ""
        )?.isNotEmpty() == true
    }

    // Checks for HTML entity or tag characters
    fun hasSpecialCharacters(string: String): Boolean {
        return string.contains("&#") || string.contains("<") ||
                string.contains(">")
    }

    /**
     * @return String: Initials of [name]
     * Ex: null, J, GK, JD
     */
    fun getInitialsFromName(name: String): String? {
        if (TextUtils.isEmpty(name))
            return null

        // Splitting on whitespace runs and dropping empty parts keeps leading spaces from creating
        // blank words, and an all-space name gives size 0 and null. With three or more words the
        // middle ones are skipped: "ab cd ef" gives "AE".
        val nameList = name.split("\\s+".toRegex()).filter { it.isNotEmpty() }
        return when (nameList.size) {
            0 -> null
            1 -> nameList[0].substring(0, 1).uppercase(Locale.getDefault())
            2 -> nameList[0].substring(0, 1)
                    .plus(nameList[1].substring(0, 1)).uppercase(Locale.getDefault())
            else -> nameList[0].substring(0, 1)
                    .plus(nameList[nameList.size - 1].substring(0, 1))
                    .uppercase(Locale.getDefault())
        }
    }

    @Throws(DSMCoreException::class)
    fun getAppInstanceId(): String {
        val appInstanceID: String
        // Generates and stores a random UUID on first use, so later calls return the same ID. If
        // secureStore is null, the read yields null and a fresh, unsaved UUID is returned on every
        // call.
        if (DSMCore.getInstance().secureStore?.getData(KEY_APP_INSTANCE_ID) != null) {
            appInstanceID =
            String(
                DSMCore.getInstance().secureStore?.getData(KEY_APP_INSTANCE_ID)!!,
                Charsets.UTF_8
            )
        } else {
            appInstanceID = UUID.randomUUID().toString()
            // Store newly AppInstanceId
            DSMCore.getInstance().secureStore?.setData(
                    KEY_APP_INSTANCE_ID,
                    appInstanceID.toByteArray(Charsets.UTF_8)
            )
        }
        return appInstanceID
    }

    @Throws(DSMCoreException::class)
    fun getIntegratorKey(): String {
        return DSMCore.getInstance().integratorKey
    }

    fun getAndroidVersion(): String {
        return Build.VERSION.RELEASE
    }

    @Throws(DSMCoreException::class)
    fun getAccountId(): String {
        return DSMCore.getInstance().accountId
    }

    @Throws(DSMCoreException::class)
    fun getAccountName(): String {
        return DSMCore.getInstance().accountName
    }

    fun getAppVersion(context: Context): String? {
        var version: String? = null
        try {
            // Looks up this app's own package info. versionName may be null, and a
            // NameNotFoundException also leaves the result null.
            val pInfo = context.packageManager.getPackageInfo(
                getPackageName(context), 0)
            version = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return version
    }

    fun hideKeyboard(context: Context, view: View) {
        // The safe cast yields null instead of throwing when the service is missing, and then
        // nothing happens.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun getSDKVersion(): String {
        return "1.8.2"
    }
}
