package com.dalvoza.androidsdk.core.util

import android.util.Log
import com.dalvoza.androidsdk.core.BuildConfig
import com.dalvoza.androidsdk.core.exceptions.DSMLogException

/**
 * Internal helper class to handle logging for this and other modules.
 * All internal logging should be done through this class.
 *
 * Contains many convenience methods to match the different calls of {@link android.util.Log},
 * with every tag prefixed by {@link #DOCUSIGN_PREFIX}.
 */
object DSMLog {

    /**
     * Starts in DEBUG, so i, d and v log until setMode picks another mode. Only those three
     * require DEBUG. w is dropped only in PRODUCTION, and e ignores the mode entirely.
     */
    private var mode: DSMMode = DSMMode.DEBUG

    /**
     * Default return value for logging methods.
     */
    const val DEFAULT_RETURN = -1

    /**
     * Return value when the message is not logged.
     */
    const val NOT_LOGGED = -2

    /**
     * Default service to send the logs to.
     */
    internal const val DEFAULT_SERVICE = 0

    /**
     * With this build type, a message reaches logcat only when the debug flag is true. Every
     * public method uses it. The message-only ones also default the throwable to a new
     * DSMLogException, so they always take the with-throwable branch and print its stack trace.
     */
    internal const val INTERNAL = 100
    /**
     * With this build type, a message reaches logcat whatever the debug flag is. No public method
     * passes it, so only code inside the module can choose it.
     */
    internal const val RELEASE = 101
    /**
     * Prepended to every logcat tag, so "Net" is written as "DocuSign_Net". The service hook gets
     * the tag without the prefix.
     */
    internal const val DOCUSIGN_PREFIX = "DocuSign_"

    /**
     * Default tag for the logs.
     */
    private const val CLIENT_TAG = "ClientLog"

    /**
     * A single mode is held by the object, so this changes filtering for every caller in the
     * process, not just the one that sets it.
     */
    @JvmStatic
    fun setMode(mode: DSMMode) {
        this.mode = mode
    }

    @JvmStatic
    fun getMode(): DSMMode = mode

    /**
     * Convenience method for logging info with tag of [CLIENT_TAG].
     *
     * @param message   body of the message.
     * @param throwable error to log with the message.
     */
    @JvmStatic
    @JvmOverloads
    fun i(message: String?, throwable: Throwable = DSMLogException("exception for logging purposes")) =
        i(INTERNAL, CLIENT_TAG, message, throwable, DEFAULT_SERVICE)

    /**
     * Convenience method for logging debug messages with tag of [CLIENT_TAG].
     *
     * @param message   body of the message.
     * @param throwable error to log with the message.
     */
    @JvmStatic
    @JvmOverloads
    fun d(message: String?, throwable: Throwable = DSMLogException("exception for logging purposes")) =
        d(INTERNAL, CLIENT_TAG, message, throwable, DEFAULT_SERVICE)

    /**
     * Convenience method for logging errors with tag of [CLIENT_TAG].
     *
     * @param message   body of the message.
     * @param throwable error to log with the message.
     */
    @JvmStatic
    @JvmOverloads
    fun e(message: String?, throwable: Throwable = DSMLogException("exception for logging purposes")) =
        e(INTERNAL, CLIENT_TAG, message, throwable, DEFAULT_SERVICE)

    /**
     * Convenience method for verbose logging with tag of [CLIENT_TAG].
     *
     * @param message   body of the message.
     * @param throwable error to log with the message.
     */
    @JvmStatic
    @JvmOverloads
    fun v(message: String?, throwable: Throwable = DSMLogException("exception for logging purposes")) =
        v(INTERNAL, CLIENT_TAG, message, throwable, DEFAULT_SERVICE)

    /**
     * Convenience method for logging warnings with tag of [CLIENT_TAG].
     *
     * @param message   body of the message.
     * @param throwable error to log with the message.
     */
    @JvmStatic
    @JvmOverloads
    fun w(message: String?, throwable: Throwable = DSMLogException("exception for logging purposes")) =
        w(INTERNAL, CLIENT_TAG, message, throwable, DEFAULT_SERVICE)

    /**
     * Log INFO message. Only logged in debug mode.
     *
     * @param buildType    which build type this log applies to.
     * @param tag          information tag for logs and service.
     * @param message      body of the message.
     * @param throwable    optional error.
     * @param service      service to receive the information.
     * @param isDebugBuild whether this is a debug build.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun i(
        buildType: Int,
        tag: String,
        message: String?,
        throwable: Throwable?,
        service: Int,
        isDebugBuild: Boolean
    ): Int {
        // Checked before anything else. A message filtered here reaches neither the service hook
        // nor logcat, and NOT_LOGGED tells this case apart from the build-type skip below.
        if (mode != DSMMode.DEBUG) {
            return NOT_LOGGED
        }
        // A null message is replaced here, so logcat and the service hook always get a non-null
        // body that still names the tag.
        val lsMessage = message ?: "null message from tag: $tag"
        // Zero (DEFAULT_SERVICE) and negative values mean no service. The hook runs before the
        // build-type check, so it also sees messages that logcat output skips.
        if (service > 0) {
            sendToService(tag, lsMessage, throwable, service)
        }

        // When output happens, this returns Log's own result, the non-negative count of bytes
        // written. For example, an INTERNAL message in a non-debug build gives DEFAULT_RETURN (-1)
        // while mode is DEBUG, but NOT_LOGGED (-2) once mode is PRODUCTION.
        return if (buildType == RELEASE || isDebugBuild) {
            if (throwable == null) {
                Log.i(DOCUSIGN_PREFIX + tag, lsMessage)
            } else {
                Log.i(DOCUSIGN_PREFIX + tag, lsMessage, throwable)
            }
        } else {
            DEFAULT_RETURN
        }
    }

    /**
     * Log INFO message using the current build's debug flag.
     *
     * @param buildType which build type this log applies to.
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable optional error.
     * @param service   service to receive the information.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun i(
        buildType: Int,
        tag: String,
        message: String?,
        throwable: Throwable?,
        service: Int
    ): Int {
        // The debug flag is a parameter of the six-argument form so that form can be run with
        // either value. This overload pins it to this module's BuildConfig.DEBUG, which reflects
        // how the library was built.
        return i(buildType, tag, message, throwable, service, BuildConfig.DEBUG)
    }

    /**
     * Convenience method for logging with {@link #INTERNAL}.
     *
     * @param tag     information tag for logs and service.
     * @param message body of the message.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    fun i(tag: String, message: String): Int {
        // Passes INTERNAL with no service. In a non-debug build of this module, the call returns
        // DEFAULT_RETURN without writing anything.
        return i(INTERNAL, tag, message, null, DEFAULT_SERVICE)
    }

    /**
     * Convenience method for logging with the given build type.
     *
     * @param buildType which build type this log applies to.
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun i(buildType: Int, tag: String, message: String): Int {
        return i(buildType, tag, message, null, DEFAULT_SERVICE)
    }

    /**
     * Convenience method for logging with {@link #INTERNAL}.
     *
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable error to log with the message.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    fun i(
        tag: String,
        message: String,
        throwable: Throwable
    ): Int {
        return i(INTERNAL, tag, message, throwable, DEFAULT_SERVICE)
    }

    /**
     * Convenience method for logging with the given build type.
     *
     * @param buildType which build type this log applies to.
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable error to log with the message.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun i(
        buildType: Int,
        tag: String,
        message: String,
        throwable: Throwable
    ): Int {
        return i(buildType, tag, message, throwable, DEFAULT_SERVICE)
    }

    /**
     * Log DEBUG message. Only logged in debug mode.
     *
     * @param buildType    which build type this log applies to.
     * @param tag          information tag for logs and service.
     * @param message      body of the message.
     * @param throwable    optional error (debug or non fatal).
     * @param service      service to receive the information.
     * @param isDebugBuild whether this is a debug build.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun d(
        buildType: Int,
        tag: String,
        message: String?,
        throwable: Throwable?,
        service: Int,
        isDebugBuild: Boolean
    ): Int {
        // Same gate as i. Debug messages are filtered by mode before any service or logcat output,
        // so outside DEBUG this returns NOT_LOGGED.
        if (mode != DSMMode.DEBUG) {
            return NOT_LOGGED
        }
        val lsMessage = message ?: "null message from tag: $tag"
        if (service > 0) {
            sendToService(tag, lsMessage, throwable, service)
        }
        return if (buildType == RELEASE || isDebugBuild) {
            if (throwable == null) {
                Log.d(DOCUSIGN_PREFIX + tag, lsMessage)
            } else {
                Log.d(DOCUSIGN_PREFIX + tag, lsMessage, throwable)
            }
        } else {
            DEFAULT_RETURN
        }
    }

    /**
     * Log DEBUG message using the current build's debug flag.
     *
     * @param buildType which build type this log applies to.
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable optional error (debug or non fatal).
     * @param service   service to receive the information.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun d(
        buildType: Int,
        tag: String,
        message: String?,
        throwable: Throwable?,
        service: Int
    ): Int {
        return d(buildType, tag, message, throwable, service, BuildConfig.DEBUG)
    }

    /**
     * Convenience method for logging with {@link #INTERNAL}.
     *
     * @param tag     information tag for logs and service.
     * @param message body of the message.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    fun d(
        tag: String,
        message: String
    ): Int {
        return d(INTERNAL, tag, message, null, DEFAULT_SERVICE)
    }

    /**
     * Convenience method for logging with the given build type.
     *
     * @param buildType which build type this log applies to.
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun d(buildType: Int, tag: String, message: String): Int {
        return d(buildType, tag, message, null, DEFAULT_SERVICE)
    }

    /**
     * Convenience method for logging with {@link #INTERNAL}.
     *
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable error to log with the message (debug or non fatal).
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    fun d(tag: String, message: String, throwable: Throwable): Int {
        return d(INTERNAL, tag, message, throwable, DEFAULT_SERVICE)
    }

    /**
     * Convenience method for logging with the given build type.
     *
     * @param buildType which build type this log applies to.
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable error to log with the message (debug or non fatal).
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun d(buildType: Int, tag: String, message: String, throwable: Throwable): Int {
        return d(buildType, tag, message, throwable, DEFAULT_SERVICE)
    }

    /**
     * Log ERROR message. Logged in every mode.
     *
     * @param buildType    which build type this log applies to.
     * @param tag          information tag for logs and service.
     * @param message      body of the message.
     * @param throwable    optional throwable.
     * @param service      service to receive the information.
     * @param isDebugBuild whether this is a debug build.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default.
     */
    internal fun e(
        buildType: Int,
        tag: String,
        message: String?,
        throwable: Throwable?,
        service: Int,
        isDebugBuild: Boolean
    ): Int {
        // No mode check here. Errors reach the service hook in every mode, and reach logcat
        // subject only to the build type, so the result is never NOT_LOGGED.
        val lsMessage = message ?: "null message from tag: $tag"
        if (service > 0) {
            sendToService(tag, lsMessage, throwable, service)
        }
        // In a non-debug build, an INTERNAL error still goes to a service if one is given, but not
        // to logcat. Only RELEASE errors are written there in that case.
        return if (buildType == RELEASE || isDebugBuild) {
            if (throwable == null) {
                Log.e(DOCUSIGN_PREFIX + tag, lsMessage)
            } else {
                Log.e(DOCUSIGN_PREFIX + tag, lsMessage, throwable)
            }
        } else {
            DEFAULT_RETURN
        }
    }

    /**
     * Log ERROR message using the current build's debug flag.
     *
     * @param buildType which build type this log applies to.
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable optional throwable.
     * @param service   service to receive the information.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default.
     */
    internal fun e(
        buildType: Int,
        tag: String,
        message: String?,
        throwable: Throwable?,
        service: Int
    ): Int {
        return e(buildType, tag, message, throwable, service, BuildConfig.DEBUG)
    }

    /**
     * Convenience method for logging with {@link #INTERNAL}.
     *
     * @param tag     information tag for logs and service.
     * @param message body of the message.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default.
     */
    fun e(tag: String, message: String): Int {
        return e(INTERNAL, tag, message, null, DEFAULT_SERVICE)
    }

    /**
     * Convenience method for logging with the given build type.
     *
     * @param buildType which build type this log applies to.
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default.
     */
    internal fun e(buildType: Int, tag: String, message: String): Int {
        return e(buildType, tag, message, null, DEFAULT_SERVICE)
    }

    /**
     * Convenience method for logging with {@link #INTERNAL}.
     *
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable error to log with the message.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default.
     */
    fun e(tag: String, message: String, throwable: Throwable): Int {
        return e(INTERNAL, tag, message, throwable, DEFAULT_SERVICE)
    }

    /**
     * Convenience method for logging with the given build type.
     *
     * @param buildType which build type this log applies to.
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable error to log with the message.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default.
     */
    internal fun e(buildType: Int, tag: String, message: String, throwable: Throwable): Int {
        return e(buildType, tag, message, throwable, DEFAULT_SERVICE)
    }

    /**
     * Log VERBOSE message. Only logged in debug mode.
     *
     * @param buildType    which build type this log applies to.
     * @param tag          information tag for logs and service.
     * @param message      body of the message.
     * @param throwable    optional error (debug or non fatal).
     * @param service      service to receive the information.
     * @param isDebugBuild whether this is a debug build.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun v(
        buildType: Int,
        tag: String,
        message: String?,
        throwable: Throwable?,
        service: Int,
        isDebugBuild: Boolean
    ): Int {
        // Same gate as i and d. Verbose output needs DEBUG mode even for RELEASE messages.
        if (mode != DSMMode.DEBUG) {
            return NOT_LOGGED
        }
        val lsMessage = message ?: "null message from tag: $tag"
        if (service > 0) {
            sendToService(tag, lsMessage, throwable, service)
        }
        return if (buildType == RELEASE || isDebugBuild) {
            if (throwable == null) {
                Log.v(DOCUSIGN_PREFIX + tag, lsMessage)
            } else {
                Log.v(DOCUSIGN_PREFIX + tag, lsMessage, throwable)
            }
        } else {
            DEFAULT_RETURN
        }
    }

    /**
     * Log VERBOSE message using the current build's debug flag.
     *
     * @param buildType which build type this log applies to.
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable optional error (debug or non fatal).
     * @param service   service to receive the information.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun v(
        buildType: Int,
        tag: String,
        message: String?,
        throwable: Throwable?,
        service: Int
    ): Int {
        return v(buildType, tag, message, throwable, service, BuildConfig.DEBUG)
    }

    /**
     * Convenience method for logging with {@link #INTERNAL}.
     *
     * @param tag     information tag for logs and service.
     * @param message body of the message.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    fun v(tag: String, message: String): Int {
        return v(INTERNAL, tag, message, null, DEFAULT_SERVICE)
    }

    /**
     * Convenience method for logging with the given build type.
     *
     * @param buildType which build type this log applies to.
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun v(buildType: Int, tag: String, message: String): Int {
        return v(buildType, tag, message, null, DEFAULT_SERVICE)
    }

    /**
     * Convenience method for logging with {@link #INTERNAL}.
     *
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable error to log with the message (debug or non fatal).
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    fun v(tag: String, message: String, throwable: Throwable): Int {
        return v(INTERNAL, tag, message, throwable, DEFAULT_SERVICE)
    }

    /**
     * Convenience method for logging with the given build type.
     *
     * @param buildType which build type this log applies to.
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable error to log with the message (debug or non fatal).
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun v(buildType: Int, tag: String, message: String, throwable: Throwable): Int {
        return v(buildType, tag, message, throwable, DEFAULT_SERVICE)
    }

    /**
     * Log WARNING message. Not logged in production mode.
     *
     * @param buildType    which build type this log applies to.
     * @param tag          information tag for logs and service.
     * @param message      body of the message.
     * @param throwable    optional error (debug or non fatal).
     * @param service      service to receive the information.
     * @param isDebugBuild whether this is a debug build.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun w(
        buildType: Int,
        tag: String,
        message: String?,
        throwable: Throwable?,
        service: Int,
        isDebugBuild: Boolean
    ): Int {
        // Unlike i, d and v, warnings pass every mode except PRODUCTION. In any other non-DEBUG
        // mode they still reach the service hook and logcat.
        if (mode == DSMMode.PRODUCTION) {
            return NOT_LOGGED
        }
        val lsMessage = message ?: "null message from tag: $tag"
        if (service > 0) {
            sendToService(tag, lsMessage, throwable, service)
        }
        return if (buildType == RELEASE || isDebugBuild) {
            if (throwable == null) {
                Log.w(DOCUSIGN_PREFIX + tag, lsMessage)
            } else {
                Log.w(DOCUSIGN_PREFIX + tag, lsMessage, throwable)
            }
        } else {
            DEFAULT_RETURN
        }
    }

    /**
     * Log WARNING message using the current build's debug flag.
     *
     * @param buildType which build type this log applies to.
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable optional error (debug or non fatal).
     * @param service   service to receive the information.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun w(
        buildType: Int,
        tag: String,
        message: String?,
        throwable: Throwable?,
        service: Int
    ): Int {
        return w(buildType, tag, message, throwable, service, BuildConfig.DEBUG)
    }

    /**
     * Convenience method for logging with {@link #INTERNAL}.
     *
     * @param tag     information tag for logs and service.
     * @param message body of the message.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    fun w(tag: String, message: String): Int {
        return w(INTERNAL, tag, message, null, DEFAULT_SERVICE)
    }

    /**
     * Convenience method for logging with the given build type.
     *
     * @param buildType which build type this log applies to.
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun w(buildType: Int, tag: String, message: String): Int {
        return w(buildType, tag, message, null, DEFAULT_SERVICE)
    }

    /**
     * Convenience method for logging with {@link #INTERNAL}.
     *
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable error to log with the message (debug or non fatal).
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    fun w(tag: String, message: String, throwable: Throwable): Int {
        return w(INTERNAL, tag, message, throwable, DEFAULT_SERVICE)
    }

    /**
     * Convenience method for logging with the given build type.
     *
     * @param buildType which build type this log applies to.
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable error to log with the message (debug or non fatal).
     * @return result of operation, {@link #DEFAULT_RETURN} in case of default,
     * {@link #NOT_LOGGED} if not logged.
     */
    internal fun w(buildType: Int, tag: String, message: String, throwable: Throwable): Int {
        return w(buildType, tag, message, throwable, DEFAULT_SERVICE)
    }

    /**
     * Hook for sending log information to a service; currently does nothing.
     *
     * @param tag       information tag for logs and service.
     * @param message   body of the message.
     * @param throwable optional error (debug or non fatal).
     * @param service   service to receive the information.
     */
    private fun sendToService(
        tag: String,
        message: String,
        throwable: Throwable?,
        service: Int
    ) {
    }

}
