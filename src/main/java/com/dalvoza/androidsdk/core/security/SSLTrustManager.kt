/*
 * Delegates TLS certificate checks to the platform's default X509 trust manager, which is looked
 * up once at construction. The first X509TrustManager offered by the default factory is kept. If
 * the lookup fails, the error is only logged and the delegate stays null, and server checks then
 * throw.
 */
package com.dalvoza.androidsdk.core.security

import com.dalvoza.androidsdk.core.util.DSMLog

import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * This class extends X509TrustManager to create trustManager used by the SSLContext that used by
 * Http Client for TLS handshake
 */
class SSLTrustManager : X509TrustManager {

    /**
     * Null when the factory could not be created or offered no X509 manager; each override handles
     * that case.
     */
    private var x509TrustManager: X509TrustManager? = null

    init {
        try {
            val trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the system's default trusted certificates.
            trustManagerFactory.init(null as KeyStore?)
            for (trustManager in trustManagerFactory.trustManagers) {
                if (trustManager is X509TrustManager) {
                    x509TrustManager = trustManager
                    break
                }
            }
        } catch (exception: NoSuchAlgorithmException) {
            DSMLog.e(TAG, ERROR_SECURITY_SSL_TRUST_MANAGER, exception)
        } catch (exception: KeyStoreException) {
            DSMLog.e(TAG, ERROR_SECURITY_SSL_TRUST_MANAGER, exception)
        }
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        x509TrustManager?.checkClientTrusted(chain, authType)
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        // Without a delegate, every server chain is rejected with a CertificateException, so
        // connections fail rather than proceed unverified.
        if (x509TrustManager != null) {
            x509TrustManager?.checkServerTrusted(chain, authType)
        } else {
            throw CertificateException(ERROR_SECURITY_TRUST_MANAGER_NULL)
        }
    }

    /**
     * Returns null, not an empty array, when there is no delegate.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate>? {
        return x509TrustManager?.acceptedIssuers
    }

    companion object {
        private const val TAG = "SSLTrustManager"

        /**
         * Public so callers can match the message of the exception thrown by checkServerTrusted.
         */
        const val ERROR_SECURITY_TRUST_MANAGER_NULL =
            "x509TrustManager is null. certs could not be loaded"

        const val ERROR_SECURITY_SSL_TRUST_MANAGER =
            "Failed to initialize " + "SSLTrustManager"
    }
}
