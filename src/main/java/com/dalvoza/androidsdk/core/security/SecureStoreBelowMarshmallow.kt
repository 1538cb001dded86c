/*
 * Encrypts byte arrays with AES in CBC mode and keeps them as JSON strings in a private
 * SharedPreferences file named ds_store, using a key derived by PBKDF2 from a random secret held
 * in that same file. The single instance comes from getInstance, which opens the preferences
 * before any other call can use them. setData draws a fresh salt and IV per call, derives a key,
 * encrypts, and writes an EncryptedDataBelowMarshmallow record as JSON under the caller's key.
 * getData parses that record, derives the key again from the stored salt and decrypts with the
 * stored IV. Both paths log failures and return false or null instead of throwing.
 */
package com.dalvoza.androidsdk.core.security

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Base64
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Secure store implementation for devices with API level below 23. It uses [PBKDF2WithHmacSHA1]
 * algorithm for generating secret key and [AES/CBC/PKCS5Padding] transformation for encrypting
 * data.
 */
@SuppressWarnings("unused")
class SecureStoreBelowMarshmallow private constructor() : DSMSecureStore {

    /**
     * Null until initialize runs; setData and getData both check it and stop with a log entry when
     * it is still null.
     */
    private var preferences: SharedPreferences? = null
    private var saltKey: String? = null

    /**
     * @return [SharedPreferences] instance used by [SecureStoreBelowMarshmallow]
     */
    @SuppressWarnings("unused")
    override fun getSharedPreferences(): SharedPreferences? = preferences

    /**
     * Initialize instance of [SharedPreferences] and compute the salt key.
     */
    private fun initialize(context: Context) {
        // MODE_PRIVATE limits the file to this app, and both the stored records and the kValue
        // secret live in this one file.
        preferences = context.getSharedPreferences(
                "ds_store", Context.MODE_PRIVATE)
        saltKey = DSMUtils.md5Hash(DSMUtils.getPackageName(context))
    }

    /**
     * Encrypt and store data in [SharedPreferences].
     *
     * @param key Key under which the encrypted data is stored
     * @param data Data to encrypt
     * @return Returns true if data successfully encrypted and stored, otherwise false
     */
    override fun setData(key: String, data: ByteArray): Boolean {
        // An empty key is refused before any random bytes are drawn or any key is derived.
        if (TextUtils.isEmpty(key)) {
            DSMLog.e(TAG, "Key is empty")
            return false
        }
        // One SecureRandom supplies both the 32-byte salt and the IV, so two calls with identical
        // data still produce different keys and ciphertexts.
        val random: SecureRandom = SecureRandom()
        val salt: ByteArray = ByteArray(SSTORE_SALTLENGTH)
        random.nextBytes(salt)
        // Because the salt is new on every call, each stored entry has its own derived key, and
        // getData must read the salt back to rebuild it.
        val sKey: SecretKey? = generateSecretKey(salt)
        if (sKey == null) {
            DSMLog.e(TAG, "Secret Key is null")
            return false
        }

        try {
            val transformation: Cipher? = Cipher.getInstance(SSTORE_TRANSFORMATION)
            if (transformation == null) {
                DSMLog.e(TAG, "Cipher is null")
                return false
            }
            // For AES the block size is 16, so the IV is 16 random bytes, the length CBC needs.
            val iv: ByteArray = ByteArray(transformation.blockSize)
            random.nextBytes(iv)
            val ips: IvParameterSpec = IvParameterSpec(iv)

            // init binds the cipher to this key and IV, and it must come before the doFinal call
            // below.
            transformation.init(Cipher.ENCRYPT_MODE, sKey, ips)
            val encodedIV: String = Base64.encodeToString(iv, Base64.NO_WRAP)

            if (TextUtils.isEmpty(encodedIV)) {
                DSMLog.e(TAG, "Failed to encode iv")
                return false
            }

            // preferences is nullable, so a missing store ends the call before any data is
            // encrypted.
            preferences ?: run {
                DSMLog.e(TAG, "SharedPreferences is null")
                return false
            }
            val editor: SharedPreferences.Editor = preferences?.edit() ?: run {
                DSMLog.e(TAG, "Editor is null")
                return false
            }
            editor.let {
                // PKCS5 padding rounds up to the next multiple of 16, so 20 bytes of data become
                // 32 bytes of ciphertext and empty data becomes one 16-byte block.
                val encryptedData: ByteArray = transformation.doFinal(data) ?: run {
                    DSMLog.e(TAG, "Encrypted data is null")
                    return false
                }
                val encodedData: String? = Base64.encodeToString(encryptedData, Base64.NO_WRAP)
                if (TextUtils.isEmpty(encodedData)) {
                    DSMLog.e(TAG, "Failed to encode encrypted data")
                    return false
                }
                val encodedSalt: String? = Base64.encodeToString(salt, Base64.NO_WRAP)
                // Ciphertext, IV and salt are stored together because getData needs all three; the
                // elvis fallbacks only meet the non-null constructor types.
                val encryptedDataBelowMarshmallow: EncryptedDataBelowMarshmallow = EncryptedDataBelowMarshmallow(encodedData ?: "", encodedIV ?: "", encodedSalt ?: "")
                // apply writes to disk asynchronously, so true means the value is in the in-memory
                // preferences, not that it has been flushed.
                it.putString(key, DSMUtils.getGson().toJson(encryptedDataBelowMarshmallow)).apply()
                return true
            }
        } catch (ex: NoSuchAlgorithmException) {
            // Each failure is only logged, and control falls through to the final return false.
            DSMLog.e(TAG, ex.message ?: "Exception is null")
        } catch (ex: NoSuchPaddingException) {
            DSMLog.e(TAG, ex.message ?: "Exception is null")
        } catch (ex: InvalidAlgorithmParameterException) {
            DSMLog.e(TAG, ex.message ?: "Exception is null")
        } catch (ex: InvalidKeyException) {
            DSMLog.e(TAG, ex.message ?: "Exception is null")
        } catch (ex: BadPaddingException) {
            DSMLog.e(TAG, ex.message ?: "Exception is null")
        } catch (ex: IllegalBlockSizeException) {
            DSMLog.e(TAG, ex.message ?: "Exception is null")
        } catch (ex: Exception) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        }

        return false
    }

    /**
     * Decrypt and retrieve data from [SharedPreferences].
     *
     * @param key Key under which the encrypted data is stored
     * @return Decrypted data, otherwise null
     */
    override fun getData(key: String): ByteArray? {
        if (TextUtils.isEmpty(key)) {
            DSMLog.e(TAG, "Key is empty")
            return null
        }

        // A missing entry and a missing preferences object both give null, each with its own log
        // message.
        val jsonData: String? = preferences?.let {
            it.getString(key, null) ?:
                    run {
                        DSMLog.e(TAG, "Encrypted json data is null")
                        return null
                    }
        } ?: run {
            DSMLog.e(TAG, "SharedPreferences is null")
            return null
        }

        // Gson returns null for empty input, and this fallback turns that into a null result.
        val encryptedData: EncryptedDataBelowMarshmallow = DSMUtils.getGson().fromJson(jsonData, EncryptedDataBelowMarshmallow::class.java) ?:
                run {
                    DSMLog.e(TAG, "Encrypted data is null")
                    return null
                }

        val salt: String? = encryptedData.salt
        if (TextUtils.isEmpty(salt)) {
            DSMLog.e(TAG, "Encoded salt is null")
            return null
        }

        // Decoded with the same NO_WRAP flag used when setData encoded the salt.
        val decodedSalt: ByteArray = Base64.decode(salt, Base64.NO_WRAP) ?: run {
            DSMLog.e(TAG, "Decoded salt is null")
            return null
        }

        try {
            // The same salt and the same stored kValue give the same PBKDF2 output, so this
            // reproduces the key setData used; if kValue has changed, the derived key differs and
            // decryption fails or yields different bytes.
            val key: SecretKey? = generateSecretKey(decodedSalt)
            if (key == null) {
                DSMLog.e(TAG, "SecretKey is null")
                return null
            }
            val siv: String? = encryptedData.siv
            if (TextUtils.isEmpty(siv)) {
                DSMLog.e(TAG, "iv is null")
                return null
            }
            val iv: ByteArray = Base64.decode(siv, Base64.NO_WRAP) ?: run {
                DSMLog.e(TAG, "Failed to decode iv")
                return null
            }

            val ips: IvParameterSpec = IvParameterSpec(iv)

            val transformation: Cipher? = Cipher.getInstance(SSTORE_TRANSFORMATION)
            val cipher: Cipher = transformation ?: run {
                DSMLog.e(TAG, "Cipher is null")
                return null
            }
            cipher.let {
                val data: String = encryptedData.data

                // DECRYPT_MODE with the stored IV undoes the CBC chaining, and doFinal removes the
                // PKCS5 padding, giving back the bytes passed to setData.
                cipher.init(Cipher.DECRYPT_MODE, key, ips)
                return cipher.doFinal(Base64.decode(data, Base64.NO_WRAP))
            }
        } catch (ex: NoSuchAlgorithmException) {
            // As in setData, exceptions are logged and the method ends by returning null.
            DSMLog.e(TAG, ex.message ?: "Exception is null")
        } catch (ex: NoSuchPaddingException) {
            DSMLog.e(TAG, ex.message ?: "Exception is null")
        } catch (ex: InvalidAlgorithmParameterException) {
            DSMLog.e(TAG, ex.message ?: "Exception is null")
        } catch (ex: InvalidKeyException) {
            DSMLog.e(TAG, ex.message ?: "Exception is null")
        } catch (ex: BadPaddingException) {
            DSMLog.e(TAG, ex.message ?: "Exception is null" )
        } catch (ex: IllegalBlockSizeException) {
            DSMLog.e(TAG, ex.message ?: "Exception is null")
        } catch(ex: Exception) {
            DSMLog.e(TAG, ex.message ?: "Exception message is null")
        }

        return null
    }

    /**
     * Generate secret key for cipher
     *
     * @param salt Random bytes used in key generation
     * @return [SecretKey] instance if successful, otherwise null
     */
    private fun generateSecretKey(salt: ByteArray?): SecretKey? {
        // A null salt yields a null key, which both callers treat as failure.
        salt ?: run {
            DSMLog.e(TAG, "Salt is null")
            return null
        }
        try {
            val keyValue: CharArray? = getKValue()
            val kValue: CharArray = keyValue ?: run {
                DSMLog.e(TAG, "Key Value is null")
                return null
            }
            // 1000 rounds of PBKDF2 with HMAC-SHA1 produce 256 bits, that is 32 bytes, which makes
            // the wrapped key below an AES-256 key.
            val spec: PBEKeySpec = PBEKeySpec(kValue, salt, SSTORE_ITER_COUNT, SSTORE_KEYLENGTH)
            val factory: SecretKeyFactory = SecretKeyFactory.getInstance(SSTORE_ALGNAME) ?: run {
                DSMLog.e(TAG, "KeyFactory is null")
                return null
            }
            // Only the raw bytes are kept, because the generated key is labelled with the PBKDF2
            // algorithm name, while Cipher needs a key labelled AES.
            val keyBytes: ByteArray? = factory.generateSecret(spec).encoded
            if (keyBytes == null) {
                DSMLog.e(TAG, "Key bytes are null")
                return null
            }

            return SecretKeySpec(keyBytes, SSTORE_KEYSPEC_ALGNAME)

        } catch (ex: NoSuchAlgorithmException) {
            // Failures in derivation are logged and the method returns null.
            DSMLog.e(TAG, ex.message ?: "Exception is null")
        } catch (ex: InvalidKeySpecException) {
            DSMLog.e(TAG, ex.message ?: "Exception is null")
        }
        return null
    }

    /**
     * Retrieve "kValue" from [SharedPreferences]. Otherwise, generate "kValue"
     *
     * @return Returns "kValue" retrieved from [SharedPreferences]
     */
    @Synchronized
    private fun getKValue(): CharArray {
        // The secret is created once and then reused for every key derivation, so every stored
        // entry depends on this one string.
        var kValue: String? = preferences?.getString(SSTORE_PREFS_KEY_KVALUE, null)
        if (kValue == null) {
            // 7 random bytes encode to a 12-character Base64 string, and those characters become
            // the PBKDF2 password.
            val bytes: ByteArray = ByteArray(SSTORE_KVALUE_SIZE)
            val random: SecureRandom = SecureRandom()
            random.nextBytes(bytes)
            // The random bytes are turned into a Base64 String, and later derivations read back
            // that stored String rather than the raw bytes.
            kValue = Base64.encodeToString(bytes, Base64.NO_WRAP)

            // If preferences is null the secret is not saved, so the next call creates a different
            // one and keys derived from it will not match.
            val editor: SharedPreferences.Editor? = preferences?.edit()?.putString(SSTORE_PREFS_KEY_KVALUE, kValue)
            editor?.apply() ?: run {
                DSMLog.e(TAG, "Unable to set kValue")
            }
        }
        // The string's characters, not the original random bytes, are what PBKDF2 receives.
        return kValue.toCharArray()
    }

    /**
     * [EncryptedDataBelowMarshmallow] used for encoded data and Json
     *
     * @property data Encrypted data to store in [SharedPreferences].
     * @property siv iv to used for cipher
     * @property salt Random bytes use for generating [SecretKey]
     *
     */
    data class EncryptedDataBelowMarshmallow(
            val data: String,
            val siv: String,
            val salt: String
    )

    companion object {
        private const val TAG = "SecureStoreBelowMarshmallow"
        const val SSTORE_ITER_COUNT = 1000
        /**
         * Measured in bits, as PBEKeySpec expects, not in bytes.
         */
        const val SSTORE_KEYLENGTH = 256
        /**
         * Salt length in bytes, drawn anew for each setData call.
         */
        const val SSTORE_SALTLENGTH = 32
        const val SSTORE_KVALUE_SIZE = 7
        const val SSTORE_KEYSPEC_ALGNAME = "AES"
        const val SSTORE_ALGNAME = "PBKDF2WithHmacSHA1"
        const val SSTORE_TRANSFORMATION = "AES/CBC/PKCS5Padding"
        const val SSTORE_PREFS_KEY_KVALUE = "kValue"

        /**
         * Volatile so a thread that reads it outside the synchronized block sees the fully
         * initialized instance.
         */
        @Volatile private var instance: SecureStoreBelowMarshmallow? = null

        @JvmStatic
        fun getInstance(context: Context): SecureStoreBelowMarshmallow {
            // The outer check skips locking once the instance exists, and the inner check inside
            // synchronized stops two threads from each building one; only the context passed on
            // the first call is used to initialize, and later contexts are ignored.
            return instance ?: synchronized(this) {
                instance ?: SecureStoreBelowMarshmallow().also {
                    it.initialize(context)
                    instance = it
                }
            }
        }
    }

}
