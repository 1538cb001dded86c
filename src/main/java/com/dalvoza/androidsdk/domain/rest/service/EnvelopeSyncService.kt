/*
 * Builds and sends the multipart requests that sync offline-signed envelopes to the server.
 * createEnvelopeWithSignInitialImage serializes the whole envelope to JSON and attaches every
 * readable document file, plus the signature, initials and photo images of recipients who signed
 * offline. updateEnvelopeWithRecipientAndTabs sends only those recipients and their images for an
 * existing envelope id. Both methods build the common headers and the authentication header around
 * a fresh request id. They assemble all parts when called, then pass the API call to wrapSingle
 * using a Retrofit API created for the given read timeout. addTabValueToMultipartTabsList turns
 * one tab's string value into a PNG part for the update path.
 */
package com.dalvoza.androidsdk.domain.rest.service

import android.graphics.Bitmap
import android.webkit.MimeTypeMap
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.network.DSMRetrofitService
import com.dalvoza.androidsdk.core.security.DSMSecureFile
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMDateUtils
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.dto.EnvelopeDto
import com.dalvoza.androidsdk.domain.rest.api.EnvelopeSyncApi
import com.dalvoza.androidsdk.domain.rest.util.RequestBodyUtil
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.domain.util.BitmapUtils
import com.dalvoza.androidsdk.domain.util.EnvelopeUtils
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.util.PdfUtils
import io.reactivex.Single
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.URLEncoder
import java.util.UUID

class EnvelopeSyncService : DSMRetrofitService() {

    /**
     * A new API instance is created for each call so that each request can use its own read
     * timeout, which callers widen from Int.
     */
    private fun getEnvelopeSyncApi(readTimeOut: Long): EnvelopeSyncApi =
        getDSCustomRetrofit(readTimeOut).create(EnvelopeSyncApi::class.java)

    companion object {
        private const val TAG = "EnvelopeSyncService"
    }

    /**
     * Creates the envelope on the server from a locally built DSEnvelope. The passed envelope is
     * mutated before serialization: its id is cleared, its sent date is set to today, and each
     * offline-signed recipient is moved to routing order 1. The JSON body, the document parts and
     * the image parts reach the API as three separate arguments.
     */
    fun createEnvelopeWithSignInitialImage(accountId: String,
                                           envelope: DSEnvelope, readTimeOut: Int): Single<ResponseBody> {
        val context = DSMCore.getInstance().context
        val requestId = UUID.randomUUID().toString()
        val headers = DSMUtils.getCommonApiHeaders(context, requestId)
        val authenticationHeader = AuthUtils.getAuthenticationHeader()
        headers[authenticationHeader.first] = authenticationHeader.second

        envelope.envelopeId = ""
        envelope.sentDateTime = DSMDateUtils.todaysDate
        // Only recipients whose signedOffline is true are changed; a null flag counts as not
        // offline.
        envelope.recipients?.forEach {
            if (it.signedOffline == true) {
                it.routingOrder = 1
            }
        }
        val gson = gson
        // The conversion happens after the mutations above, so the JSON carries the cleared id,
        // today's date and the new routing orders.
        val envelopeRequest = EnvelopeUtils.convertEnvelopeToEnvelopeRequest(envelope)
        val jsonEnvelope = gson.toJson(envelopeRequest)

        val filesData = mutableListOf<MultipartBody.Part>()
        val signatureOrInitialImages = mutableListOf<MultipartBody.Part>()
        // Append all document files to the multipart list
        envelope.documents?.map {
            val file = File(it.uri)
            // Read the document file
            val docStream: FileInputStream? = if (!file.exists()) {
                null
            } else if (PdfUtils.isPDFValid(file)) {
                FileInputStream(file)
            } else if (DSISharedPreferences(context).isFileEncryptionEnabled) {
                try {
                    DSMSecureFile.Builder(context, file).build().fileInputStream
                } catch (e: Exception) {
                    DSMLog.e(TAG, "Error in retrieving file Input stream:", e)
                    null
                }
            } else {
                FileInputStream(file)
            }
            // Append documents file stream to multipart
            if (file.exists() && docStream != null) {
                // An unknown extension gives an empty type string here rather than null.
                val fileType = getMimeType(it.uri) ?: ""
                val requestFileBody: RequestBody =
                    RequestBodyUtil.create(MediaType.parse(fileType), docStream)
                // Every document is labeled as a PDF: the URL-encoded document name gets a .pdf
                // suffix and fileExtension is fixed to pdf, whatever MIME type was found from the
                // URI. The document's id is quoted into the same header.
                val data = MultipartBody.Part.create(
                    Headers.of("Content-Disposition",
                        "file; filename=\""
                                + URLEncoder.encode(it.name, "utf-8") + ".pdf\""
                                + "; fileExtension=\"pdf\""
                                + "; documentId=" + "\"${it.documentId}\""),
                    requestFileBody
                )
                filesData.add(data)
            } else {
                DSMLog.e(TAG, "Error in retrieving the file using document uri")
            }
        }

        // Append all signature and initial images of offline signers
        envelope.recipients?.map {
            // append only if the recipient signed offline
            if (it.signedOffline == true) {

                //Add all tab values for specific recipient to Multipart data
                it.tabs?.filter {tab->
                    tab.type == DSTabType.SIGNATURE || tab.type == DSTabType.INITIALS
                }?.map { tab ->
                    tab.value?.let {tabValue ->
                        BitmapUtils.stringToBytes(tabValue)?.let {bytes ->
                            val requestFileBody: RequestBody =
                                RequestBody.create(MediaType.parse("image/png"), bytes)
                            // Reached for each SIGNATURE or INITIALS tab of an offline signer
                            // whose value is non-null and converts through
                            // BitmapUtils.stringToBytes. Tabs that fail either step are skipped
                            // without logging. Unlike addTabValueToMultipartTabsList, this path
                            // does not filter out whitespace-only values first.
                            val data = MultipartBody.Part.create(
                                Headers.of("Content-Disposition", "file; tabId=\"${tab.tabId}\""), requestFileBody)
                            signatureOrInitialImages.add(data)
                        }
                    }
                }

                //Add image capture value for specific recipient to Multipart data
                it.signWithPhotoImage?.let { bitmap ->
                    val bos = ByteArrayOutputStream()
                    //Bitmap will be converted to JPEG.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                    // The photo is compressed to JPEG at quality 100. It is keyed by the
                    // recipient's id rather than a tab id and goes into the same image list as the
                    // tab parts.
                    val `is` = bos.toByteArray()
                    val requestFileBody: RequestBody =
                        RequestBody.create(MediaType.parse("image/jpeg"), `is`)
                    val data = MultipartBody.Part.create(
                        Headers.of("Content-Disposition", "file; recipientId=\""+it.recipientId+"\""), requestFileBody)
                    signatureOrInitialImages.add(data)
                }

            }
        }

        // The JSON body and the API call are built inside the wrapSingle block, while the headers,
        // documents and images above are gathered when this method is called.
        return wrapSingle(TAG, requestId) {
            val body: RequestBody =
                RequestBody.create(MediaType.parse("application/json"), jsonEnvelope)
            getEnvelopeSyncApi(readTimeOut.toLong()).createEnvelopeWithSignInitialImage(headers, accountId, body, filesData, signatureOrInitialImages)
        }
    }


    /**
     * Obtains MIME type by url
     *
     * @param url document URI
     * @return a [String], MIME type.
     */
    private fun getMimeType(url: String): String? {
        // Example: a URI ending in contract.pdf gives the extension pdf and the MIME type
        // application/pdf. A URI without a recognizable extension, or with one the platform map
        // does not know, ends up returning null.
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        var mimeType: String? = null
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return mimeType
    }

    /**
     * Sends recipient and tab updates for the existing envelope identified by envelope.envelopeId.
     * Unlike creation, it leaves the envelope unmodified. It includes only recipients that signed
     * offline and carry a non-empty offline signing hash; all other recipients are absent from
     * both the JSON and the image parts.
     */
    fun updateEnvelopeWithRecipientAndTabs(accountId: String, envelope: DSEnvelope, readTimeOut: Int
    ): Single<ResponseBody> {
        val context = DSMCore.getInstance().context
        val requestId = UUID.randomUUID().toString()
        val headers = DSMUtils.getCommonApiHeaders(context, requestId)
        val authenticationHeader = AuthUtils.getAuthenticationHeader()
        headers[authenticationHeader.first] = authenticationHeader.second

        val offlineRecipients = mutableListOf<DSEnvelopeRecipient>()
        val signatureOrInitialImages = mutableListOf<MultipartBody.Part>()

        // Append only offline signed recipients
        envelope.recipients?.map { recipient ->
            val offlineAttributes = recipient.offlineAttributes
            if (recipient.signedOffline == true && !offlineAttributes?.offlineSigningHash.isNullOrEmpty()) {
                offlineRecipients.add(recipient)
                // These flags limit each recipient to one signature image and one initials image
                // unless signing in each location is enabled. A flag takes the helper's result, so
                // it becomes true only when a part was actually added.
                var signatureTabAdded = false
                var initialTabAdded = false

                recipient.tabs?.map {tab ->
                    when (tab.type) {
                        DSTabType.SIGNATURE -> {
                           // The condition groups as (not yet added AND value non-empty) OR the
                           // shared preference OR the recipient's signInEachLocation flag. Example
                           // with both sign-in-each settings off and three signature tabs whose
                           // values are null, X and Y: the first tab is skipped, and the second is
                           // added if X converts, which sets the flag. The third is then skipped.
                           // With either setting on, every signature tab is tried.
                           if (signatureTabAdded.not() &&
                                   tab.value.isNullOrEmpty().not() ||
                                   DSISharedPreferences(context).isSignInEachLocationEnabled() ||
                                   recipient.signInEachLocation == true) {
                                //Add all tab values for specific recipient to Multipart data
                                signatureTabAdded = addTabValueToMultipartTabsList(tab, signatureOrInitialImages)
                            }
                        }
                        DSTabType.INITIALS-> {
                            // Same grouping and limit as the signature branch, tracked with its
                            // own flag, so one signature image and one initials image can both be
                            // sent for the same recipient.
                            if (initialTabAdded.not() &&
                                tab.value.isNullOrEmpty().not() ||
                                DSISharedPreferences(context).isSignInEachLocationEnabled() ||
                                recipient.signInEachLocation == true) {
                                //Add all tab values for specific recipient to Multipart data
                                initialTabAdded = addTabValueToMultipartTabsList(tab, signatureOrInitialImages)
                            }
                        }
                        else -> {
                            //Other tab types are skipped
                        }
                    }
                }

                //Add image capture value for specific recipient to Multipart data
                recipient.signWithPhotoImage?.let { bitmap ->
                    val bos = ByteArrayOutputStream()
                    //Bitmap will be converted to JPEG.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                    // Same JPEG handling as in creation: one photo part per recipient, keyed by
                    // recipientId.
                    val byteArray = bos.toByteArray()
                    val requestFileBody: RequestBody =
                            RequestBody.create(MediaType.parse("image/jpeg"), byteArray)
                    val data = MultipartBody.Part.create(
                            Headers.of("Content-Disposition", "file; recipientId=\""+recipient.recipientId+"\""), requestFileBody)
                    signatureOrInitialImages.add(data)
                }
            }
        }

        val gson = gson
        val envelopeDto = EnvelopeDto()
        // The JSON is built only from offlineRecipients and the envelope id, never from the
        // envelope's other fields.
        val recipientsDto = envelopeDto.buildRecipientsToApi(envelope.envelopeId, offlineRecipients)
        val jsonEnvelopeRecipients = gson.toJson(recipientsDto)

        return wrapSingle(TAG, requestId) {
            val body: RequestBody = RequestBody.create(MediaType.parse("application/json"), jsonEnvelopeRecipients)
            getEnvelopeSyncApi(readTimeOut.toLong()).updateEnvelopeWithRecipientAndTabs(headers, accountId, envelope.envelopeId, body, signatureOrInitialImages)
        }
    }

    /**
     * Adds the image value of a [DSTabType.SIGNATURE] or [DSTabType.INITIALS] tab to the multipart list.
     * @param tab The [DSTab]
     * @param multipartTabsList List of all signed Signature and Initial tab values
     * @return isTabAdded True if the value of the tab was added to the list
     */
    private fun addTabValueToMultipartTabsList (tab: DSTab, multipartTabsList : MutableList<MultipartBody.Part>) : Boolean {
        // Returns false for a null value, a whitespace-only value, or a value that stringToBytes
        // cannot convert. return@let leaves only the let block, so control still reaches the final
        // return. The untrimmed value is the one that gets converted.
        var isTabAdded = false
        tab.value?.let {tabValue ->
            if (tabValue.trim().isEmpty())
                return@let
            BitmapUtils.stringToBytes(tabValue)?.let {bytes ->
                val requestFileBody: RequestBody =
                        RequestBody.create(MediaType.parse("image/png"), bytes)
                val data = MultipartBody.Part.create(
                        Headers.of("Content-Disposition", "file; tabId=\"${tab.tabId}\""), requestFileBody)
                multipartTabsList.add(data)
                isTabAdded = true
            }
        }
        return isTabAdded
    }
    /**
     * Delegates the token or password check to AuthUtils, the same check
     * LegacyAuthenticationService uses.
     */
    override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> {
        return AuthUtils.isAccessTokenOrPasswordValid()
    }


}
