/*
 * Wraps a plain File in Jetpack Security's EncryptedFile, so callers read and write its contents
 * through decrypting and encrypting streams. Builder is the only way to create an instance. It
 * gets the master key, builds the EncryptedFile and passes both to the private constructor. Any
 * failure along the way becomes a DSMSecurityException with code 800.
 */
package com.dalvoza.androidsdk.core.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec

import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKeys

import com.dalvoza.androidsdk.core.exceptions.DSMSecurityException

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.GeneralSecurityException

/** Helper class to encrypt and decrypt files */
class DSMSecureFile
private constructor(
    private val context: Context,
    private val file: File,
    private val encryptedFile: EncryptedFile?
) {
    // Checks the encrypted wrapper first (code 801), then checks that the file is on disk (code
    // 802), so a file not yet written yields 802. Returns the underlying file, whose contents are
    // encrypted once they have been written through fileOutputStream.
    @Throws(DSMSecurityException::class)
    fun getFile(): File {
        if (encryptedFile == null) {
            throw DSMSecurityException("801", "Encrypted file does not exists")
        }
        if (!file.exists()) {
            throw DSMSecurityException("802", "File does not exist")
        }
        return file
    }

    // Each access opens a new stream that decrypts while reading; the caller owns it and must
    // close it.
    @get:Throws(DSMSecurityException::class, IOException::class, GeneralSecurityException::class)
    val fileInputStream: FileInputStream? get() {
        if (encryptedFile == null) {
            throw DSMSecurityException("801", "Encrypted file does not exists")
        }
        return encryptedFile?.openFileInput()
    }

    // Each access opens a new encrypting stream. The library refuses to open a file that already
    // exists, so an existing file must be deleted before it is rewritten.
    @get:Throws(DSMSecurityException::class, IOException::class, GeneralSecurityException::class)
    val fileOutputStream: FileOutputStream? get() {
        if (encryptedFile == null) {
            throw DSMSecurityException("801", "Encrypted file does not exists")
        }
        return encryptedFile?.openFileOutput()
    }

    /** Builder class to create DSMSecureFile objects */
    class Builder(var context: Context, var file: File) {
        /**
         * AES-256 GCM spec for the master key held in the Android keystore; getOrCreate reuses the
         * key under the same alias on later builds.
         */
        private var keyGenParameterSpec: KeyGenParameterSpec = MasterKeys.AES256_GCM_SPEC
        private var encryptedFile: EncryptedFile? = null

        @Throws(DSMSecurityException::class)
        fun build(): DSMSecureFile {
            try {
                val masterKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec)
                encryptedFile = EncryptedFile.Builder(
                        file,
                        context,
                        masterKeyAlias,
                        EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
                ).build()
                return DSMSecureFile(context, file, encryptedFile)
            } catch (e: Exception) {
                throw DSMSecurityException(
                        "800",
                        e.message
                )
            }
        }
    }

    companion object {
        private var TAG = DSMSecureFile::class.java.simpleName
    }
}
