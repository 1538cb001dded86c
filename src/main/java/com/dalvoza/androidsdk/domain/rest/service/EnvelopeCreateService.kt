/*
 * Sends envelopes to the API in two ways: from a server template as a JSON body, or from a local
 * envelope as a multipart request with a JSON part and one part per readable document. Both paths
 * first take a UUID trace token and build the common headers plus the AuthUtils auth header. They
 * then clear envelopeId and set sentDateTime to today on the passed DSEnvelope, serialize the
 * request with gson and hand the API call to wrapSingle. The Retrofit client is built per call
 * with a read timeout passed to getDSCustomRetrofit: 15 for templates, and the caller's value for
 * local envelopes.
 */
package com.dalvoza.androidsdk.domain.rest.service

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.network.DSMRetrofitService
import com.dalvoza.androidsdk.core.security.DSMSecureFile
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMDateUtils
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.dto.EnvelopeDto
import com.dalvoza.androidsdk.domain.rest.api.EnvelopeApi
import com.dalvoza.androidsdk.domain.rest.model.TemplateEnvelopeRequest
import com.dalvoza.esign.model.TemplateRole
import com.dalvoza.androidsdk.domain.rest.util.RequestBodyUtil
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.androidsdk.domain.util.EnvelopeUtils
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.util.EnvelopeStatus
import com.dalvoza.androidsdk.util.PdfUtils
import io.reactivex.Single
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.UUID
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

class EnvelopeCreateService : DSMRetrofitService() {

  /**
   * A new EnvelopeApi is created on every call because the timeout belongs to the Retrofit client
   * built here.
   */
  private fun getEnvelopeApi(readTimeOutInMin: Int): EnvelopeApi {
    return getDSCustomRetrofit(readTimeOutInMin.toLong()).create(EnvelopeApi::class.java)
  }

  /**
   * Creates an envelope from the given template using the API. The envelope is sent to recipients.
   */
  @Throws(DSMCoreException::class)
  fun createEnvelopeFromTemplate(accountId: String, templateId: String, envelope: DSEnvelope): Single<ResponseBody> {
    val traceToken = UUID.randomUUID().toString()
    val commonApiHeaders = DSMUtils.getCommonApiHeaders(DSMCore.getInstance().context, traceToken)
    val authHeader = AuthUtils.getAuthenticationHeader()
    commonApiHeaders[authHeader.first] = authHeader.second
    // These writes change the caller's own DSEnvelope object, so after the call it holds an empty
    // envelopeId and today's sentDateTime.
    envelope.envelopeId = ""
    envelope.sentDateTime = DSMDateUtils.todaysDate

    // The JSON is produced before the Single is built, so later changes to the envelope do not
    // alter what is sent.
    val envelopeRequestJson = gson.toJson(convertEnvelopeToTemplateEnvelopeRequest(templateId, envelope))

    return wrapSingle(TAG, traceToken) {
      getEnvelopeApi(15).createEnvelopeFromTemplate(commonApiHeaders, accountId,
          RequestBody.create(MediaType.parse("application/json"), envelopeRequestJson))
    }
  }

  /**
   * Converts [DSEnvelope] to [TemplateEnvelopeRequest]
   */
  @Throws(DSMCoreException::class)
  private fun convertEnvelopeToTemplateEnvelopeRequest(templateId: String, envelope: DSEnvelope): TemplateEnvelopeRequest {
    val templateEnvelopeRequest = TemplateEnvelopeRequest()
    templateEnvelopeRequest.envelopeId = envelope.envelopeId
    templateEnvelopeRequest.status = envelope.status.toString()
    templateEnvelopeRequest.createdDateTime = envelope.createdDateTime?.let { it.toString() } ?: run { null }
    templateEnvelopeRequest.emailBlurb = envelope.emailBlurb
    templateEnvelopeRequest.emailSubject = envelope.emailSubject
    templateEnvelopeRequest.status = EnvelopeStatus.SENT.status
    templateEnvelopeRequest.brandId = envelope.brandId
    // createEnvelopeFromTemplate sets sentDateTime just before calling this, so the today fallback
    // only applies if it arrives null. Either way the date is formatted in UTC.
    templateEnvelopeRequest.sentDateTime = DSMDateUtils.formatInUTC(envelope.sentDateTime
        ?: DSMDateUtils.todaysDate)
    templateEnvelopeRequest.brandId = envelope.brandId
    templateEnvelopeRequest.envelopeIdStamping = envelope.envelopeIdStamping
    templateEnvelopeRequest.customFields = EnvelopeDto().buildCustomFieldsToApi(envelope)
    templateEnvelopeRequest.templateId = templateId
    // Each recipient maps in order to one TemplateRole. A null recipients list gives an empty
    // templateRoles list, not null.
    val templateRoles = mutableListOf<TemplateRole>()
    envelope.recipients?.forEach { recipient ->
      templateRoles.add(EnvelopeDto().buildTemplateRole(recipient))
    }
    templateEnvelopeRequest.templateRoles = templateRoles

    return templateEnvelopeRequest
  }

  /**
   * Creates an envelope from the given local envelope and its documents using the API.
   */
  @Throws(DSMCoreException::class, FileNotFoundException::class)
  fun createEnvelopeFromLocalEnvelope(accountId: String, readTimeOut: Int, envelope: DSEnvelope): Single<ResponseBody> {
    val traceToken = UUID.randomUUID().toString()
    val context = DSMCore.getInstance().context
    val commonApiHeaders = DSMUtils.getCommonApiHeaders(context, traceToken)
    val authHeader = AuthUtils.getAuthenticationHeader()
    commonApiHeaders[authHeader.first] = authHeader.second
    envelope.envelopeId = ""
    envelope.sentDateTime = DSMDateUtils.todaysDate

    val envelopeRequestJson = gson.toJson(EnvelopeUtils.convertEnvelopeToEnvelopeRequest(envelope))

    // Any document whose file cannot be opened is skipped with a log entry, so the request may
    // carry fewer parts than envelope.documents, or none. A null documents list also yields an
    // empty part list.
    val uriList: List<MultipartBody.Part> = mutableListOf<MultipartBody.Part>().apply {
      envelope.documents?.forEach { document ->
        val file = File(document.uri)

        // A file that reads as a valid PDF is streamed directly. Otherwise, if file encryption is
        // enabled, it is read through DSMSecureFile, and the document is left out if that fails.
        val inputStream = if (!file.exists()) {
          null
        } else if (PdfUtils.isPDFValid(file)) {
          FileInputStream(file)
        } else {
          if (DSISharedPreferences(context).isFileEncryptionEnabled) {
            try {
              // If file is not valid, assume it is an encrypted file that needs to be fetched using secure file.
              DSMSecureFile.Builder(context, file).build().fileInputStream
            } catch (exception : Exception) {
              // Any exception from DSMSecureFile is caught, so one unreadable document drops only
              // its own part instead of failing the whole request.
              DSMLog.e(TAG, "Error in retrieving file Input stream:", exception)
              null
            }
          } else {
            // With encryption off, a file that fails the PDF check is still sent as it is.
            FileInputStream(file)
          }
        }

        // A missing file already gets a null stream above, so both conditions send it to the error
        // branch.
        if (file.exists() && inputStream != null) {
          val requestFile = RequestBodyUtil.create(
                  MediaType.parse(EnvelopeUtils.getMimeType(document.uri) ?: ""),
                  inputStream
          )
          // Every part is labelled as a PDF in its Content-Disposition. For example, name Lease
          // with documentId 2 gives filename "Lease.pdf" and documentId "2", whatever the real
          // file type is.
          val documentPart = MultipartBody.Part.create(
                  Headers.of("Content-Disposition",
                          "file; filename=\"${document.name}.pdf\"; fileExtension=\"pdf\"; documentId=\"${document.documentId}\""),
                  requestFile)
          add(documentPart)
        } else {
          DSMLog.e(TAG, "Error in retrieving the file using document uri")
        }
      }
    }

    return wrapSingle(TAG, traceToken) {
      // The input streams in uriList were opened when this method ran, not when the Single is
      // subscribed.
      getEnvelopeApi(readTimeOut).createEnvelopeFromLocalEnvelope(commonApiHeaders, accountId,
          RequestBody.create(MediaType.parse("application/json"), envelopeRequestJson), uriList)
    }
  }

  override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> {
    return AuthUtils.isAccessTokenOrPasswordValid()
  }

  companion object {
    private const val TAG = "EnvelopeCreateService"
  }
}
