/*
 * Keeps byte arrays encrypted in a private SharedPreferences file, using an AES key held in the
 * Android Keystore under an alias derived from the app's package name. getInstance builds one
 * shared instance and runs initialize, which opens the preferences and then loads the key for that
 * alias, or generates one when no entry exists. setData encrypts with the cached key in CBC mode
 * and stores the Base64 ciphertext together with the cipher's IV as a JSON object under the
 * caller's key. getData reads that JSON back, fetches the key again from the Keystore and decrypts
 * it with the stored IV. Clearing and existence checks are left to the DSMSecureStore defaults.
 */
package com.dalvoza.androidsdk.core.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.TextUtils
import android.util.Base64
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class SecureStoreMarshmallowAndAbove private constructor() : DSMSecureStore {

    /**
     * Null until initialize runs. It is assigned before the alias check, so the preferences are
     * set even when key setup stops early.
     */
    private var sharedPreferences: SharedPreferences? = null

    /**
     * Keystore alias of the AES key. It stays empty when the hash helper returns null or empty,
     * and then no key is loaded or created.
     */
    private var alias = ""

    /**
     * Key cached by initialize and used by setData for encryption. getData does not read it and
     * loads the key from the Keystore instead.
     */
    private var secretKey: SecretKey? = null

    /**
     * Any exception here is only logged, which leaves secretKey null. Later encryption then fails
     * at Cipher.init.
     */
    private fun initialize(context: Context) {
        sharedPreferences = context.getSharedPreferences("ds_store", Context.MODE_PRIVATE)
        alias = DSMUtils.md5Hash(DSMUtils.getPackageName(context)).orEmpty()
        if (alias.isEmpty()) {
            DSMLog.e(TAG, "Alias is empty")
            return
        }

        try {
            val keyStore = KeyStore.getInstance(SSTORE_ANDROID_KEY_STORE) ?: run {
                DSMLog.e(TAG, "KeyStore is null")
                return
            }
            // The Keystore must be loaded before getEntry can be called. The Android Keystore
            // takes no stream, hence null.
            keyStore.load(null)
            if (alias.isEmpty()) {
                DSMLog.e(TAG, "Alias is empty")
                return
            }
            // A null entry means no key exists yet for this alias, as on first use, so a new key
            // is generated and stored under it.
            val secretKeyEntry = keyStore.getEntry(alias, null)
            if (secretKeyEntry == null) {
                DSMLog.d(TAG, "KeyStore entry is null")
                secretKey = generateSecretKey(alias)
            } else {
                // If the entry under the alias is of another type, this cast throws, and the catch
                // below logs it.
                secretKey = (secretKeyEntry as KeyStore.SecretKeyEntry).secretKey
            }
        } catch (ex: Exception) {
            DSMLog.e(TAG, ex)
        }
    }

    override fun getSharedPreferences(): SharedPreferences? = sharedPreferences

    override fun clearData() {
        super.clearData()
    }

    override fun clearData(key: String) {
        super.clearData(key)
    }

    /**
     * Returns true only after the write has been queued. It returns false on an empty key, a
     * missing key or preferences, or any exception.
     */
    override fun setData(key: String, data: ByteArray): Boolean {
        if (TextUtils.isEmpty(key)) {
            DSMLog.e(TAG, "Key is empty")
            return false
        }
        try {
            val cipher = Cipher.getInstance(SSTORE_POST_M_TRANSFORMATION) ?: run {
                DSMLog.e(TAG, "Cipher is null")
                return false
            }
            // No IV is supplied, so for encryption the cipher creates a fresh random one. It is
            // read right after init and saved with the ciphertext, because decryption needs the
            // same IV.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val siv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
            val encryptedData = cipher.doFinal(data) ?: run {
                DSMLog.e(TAG, "Encrypted data is null")
                return false
            }
            val encodedData = Base64.encodeToString(encryptedData, Base64.NO_WRAP)
            if (TextUtils.isEmpty(encodedData)) {
                DSMLog.e(TAG, "Encoded encrypted data is null")
                return false
            }
            // Gson stores this as an object with the fields data and siv, both Base64 strings, for
            // example {"data":"…","siv":"…"}.
            val value = EncryptedDataMarshmallowAndAbove(encodedData ?: "", siv ?: "")
            val gsonData = DSMUtils.getGson().toJson(value)
            // apply writes asynchronously, so true means the write is queued, not yet on disk. A
            // null preferences field makes the chain null, and false is returned.
            sharedPreferences?.edit()?.run {
                putString(key, gsonData).apply()
            } ?: run {
                DSMLog.e(TAG, "Editor is null")
                return false
            }
            return true
        } catch (ex: NoSuchAlgorithmException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: NoSuchPaddingException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: InvalidKeyException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: BadPaddingException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: IllegalBlockSizeException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: Exception) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        }
        return false
    }

    /**
     * Reverses setData by parsing the stored JSON, decoding the IV and ciphertext, and decrypting.
     * It returns null when the key is empty, the value is missing, the Keystore entry is missing,
     * or any exception occurs, for example BadPaddingException when the ciphertext does not match
     * the key.
     */
    override fun getData(key: String): ByteArray? {
        if (TextUtils.isEmpty(key)) {
            DSMLog.e(TAG, "Key is empty")
            return null
        }

        try {
            val preferences = sharedPreferences ?: run {
                DSMLog.e(TAG, "SharedPreferences is null")
                return null
            }
            val encodedEncryptedData = preferences.getString(key, null) ?: run {
                DSMLog.e(TAG, "Encrypted data is null")
                return null
            }
            val encryptedData = DSMUtils.getGson()
                .fromJson(encodedEncryptedData, EncryptedDataMarshmallowAndAbove::class.java)
            val keyStore = KeyStore.getInstance(SSTORE_ANDROID_KEY_STORE) ?: run {
                DSMLog.e(TAG, "KeyStore is null")
                return null
            }
            // The key is read fresh from the Keystore here, not taken from the cached field, so
            // decryption depends only on the alias.
            keyStore.load(null)
            if (alias.isEmpty()) {
                DSMLog.e(TAG, "Alias is empty")
                return null
            }
            val secretKeyEntry = keyStore.getEntry(alias, null) ?: run {
                DSMLog.e(TAG, "KeyStore entry is null")
                return null
            }
            val secretKey = (secretKeyEntry as KeyStore.SecretKeyEntry).secretKey ?: run {
                DSMLog.e(TAG, "SecretKey is null")
                return null
            }
            val encodedIv = encryptedData.siv
            // CBC decryption needs the exact IV used to encrypt. An empty siv cannot restore the
            // data, so it returns null early.
            if(TextUtils.isEmpty(encodedIv)) {
                DSMLog.e(TAG, "iv is null")
                return null
            }
            val iv = Base64.decode(encodedIv, Base64.NO_WRAP) ?: run {
                DSMLog.e(TAG, "Decoded iv is null")
                return null
            }
            val ivParameterSpec = IvParameterSpec(iv)
            val cipher = Cipher.getInstance(SSTORE_POST_M_TRANSFORMATION) ?: run {
                DSMLog.e(TAG, "Cipher is null")
                return null
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec)

            val encodedData = encryptedData.data
            // Uses the same NO_WRAP flag as setData, so the stored string decodes back to the
            // original ciphertext bytes.
            val decodedData = Base64.decode(encodedData, Base64.NO_WRAP)
            return cipher.doFinal(decodedData)
        } catch (ex: KeyStoreException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: UnrecoverableEntryException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: NoSuchAlgorithmException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: NoSuchPaddingException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: InvalidAlgorithmParameterException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: InvalidKeyException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: BadPaddingException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: IllegalBlockSizeException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: CertificateException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: IOException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: Exception) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        }
        return null
    }

    override fun doesDataExist(key: String): Boolean {
        return super.doesDataExist(key)
    }

    /**
     * Generates secret key.
     * @param alias Alias.
     * @return [SecretKey]
     */
    private fun generateSecretKey(alias: String): SecretKey? {
        // Creates the AES key inside the Keystore, limited to encrypt and decrypt with CBC and
        // PKCS7 padding. These must agree with SSTORE_POST_M_TRANSFORMATION, because Cipher.init
        // rejects a mode or padding the key was not generated for.
        if (TextUtils.isEmpty(alias)) {
            DSMLog.e(TAG, "Alias is empty")
            return null
        }
        try {
            val keyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, SSTORE_ANDROID_KEY_STORE)
                    ?: run {
                        DSMLog.e(TAG, "KeyGenerator is null")
                        return null
                    }
            val keyGenParameterSpec = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build()
            keyGenerator.init(keyGenParameterSpec)
            // The Keystore provider stores the generated key under the alias, which is why later
            // getEntry calls in initialize and getData find it.
            return keyGenerator.generateKey()
        } catch (ex: NoSuchAlgorithmException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: NoSuchProviderException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        } catch (ex: InvalidAlgorithmParameterException) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        }
        return null
    }

    companion object {
        private val TAG = SecureStoreMarshmallowAndAbove::class.java.simpleName

        /**
         * Volatile, so that the unlocked first check in getInstance sees an instance only after it
         * has been assigned under the lock.
         */
        @Volatile
        private var INSTANCE: SecureStoreMarshmallowAndAbove? = null

        const val SSTORE_ANDROID_KEY_STORE = "AndroidKeyStore"
        /**
         * This cipher transformation is shared by setData and getData. It must match the block
         * mode and padding set in generateSecretKey.
         */
        const val SSTORE_POST_M_TRANSFORMATION = "AES/CBC/PKCS7Padding"

        @JvmStatic
        fun getInstance(context: Context): SecureStoreMarshmallowAndAbove {
            // Double-checked locking: only the first caller's context is used to initialize. Every
            // later call returns the same instance whatever context it passes.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SecureStoreMarshmallowAndAbove().also {
                    it.initialize(context)
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * The record kept as JSON for each preference key. data is the Base64 ciphertext and siv is
     * the Base64 IV.
     */
    data class EncryptedDataMarshmallowAndAbove(
        val data: String,
        // The initialization vector. The IV must be unpredictable.
        // It must be also never be reused with the same key.
        val siv: String
    )
}
