package com.dalvoza.androidsdk.core.telemetry.models

/**
 * Object representing all data models used in telemetry events.
 *
 * This object provides a centralized way to define and manage telemetry data keys,
 * ensuring consistency across the telemetry implementation.
 */
internal object TelemetryEventDataModel {

    /**
     * Because this is an object, there is one copy per process and every caller shares it. It
     * starts as null and keeps the last assigned value until it is overwritten or set back to
     * null. A value set during one flow is still visible in the next unless it is cleared.
     */
    var accountId: String? = null
    /**
     * This is nullable like accountId, so a reader must handle null before putting it into a
     * Map<String, String> such as DSMTelemetryEvent.data, whose values cannot be null.
     */
    var envelopeId: String? = null
    /**
     * This is assigned separately from accountId and envelopeId, and nothing here keeps the three
     * in step. Any mix of null and non-null values can therefore be read, for example a
     * recipientId left over with a null envelopeId.
     */
    var recipientId: String? = null

    /** Key for capturing the time when signing started */
    const val SIGNING_START_TIME = "signing_start_time"

    /** Key for capturing the time when signing ended */
    const val END_TIME = "end_time"

    /** Key for capturing the total duration of a signing session */
    const val DURATION = "duration"

    /** Key specifying the type of signing method used */
    const val SIGNING_TYPE = "signing_type"

    /** Key indicating whether a signature was successfully captured */
    const val SIGN_SUCCESS = "sign_success"

    /** Key indicating whether an operation succeeded */
    const val SUCCESS = "success"

    /** Key representing the method used for signing */
    const val METHOD = "method"

    /** Key representing the user's account ID */
    const val ACCOUNT_ID = "accountID"

    /** Key storing the envelope ID related to an event */
    const val ENVELOPE_ID = "envelopeID"

    /** Key storing the recipient ID associated with an event */
    const val RECIPIENT_ID = "recipientID"

    /** Key storing an error message related to an event */
    const val ERROR_REASON = "error_reason"

    /** Key indicating whether a signature was captured using a photo */
    const val SIGN_WITH_PHOTO = "sign_with_photo"

    /** Key storing the API name associated with telemetry data */
    const val API_NAME = "api_name"

    /** Key storing the API path for an event */
    const val API_PATH = "api_path"

    /** Key storing the number of documents associated with an event. */
    const val DOCUMENTS_SIZE = "documents_size"

    /** Key storing the number of tabs on the screen. */
    const val TABS_SIZE = "tabs_size"

    /** Key storing the number of tags on the screen. */
    const val TAGS_SIZE = "tags_size"

    /** Key indicating whether captive signing is enabled */
    const val IS_CAPTIVE_SIGNING = "is_captive_signing"

    /** Key storing the anchor tags used in a template */
    const val ANCHOR_TAGS = "anchor_tags"

    /** Key indicating whether a PDF was inserted into a template */
    const val INSERTED_PDF_TO_TEMPLATE = "insertedPDFToTemplate"

    /** Key storing the envelope ID after adding a PDF to a template */
    const val ENVELOPE_ID_STAMPING = "envelopeIdStamping"

    /** Key storing the location URI of the inserted PDF */
    const val INSERTED_PDF_LOCATION = "insertedPDFLocation"

    /** Key storing the server-side envelope ID */
    const val SERVER_ENVELOPE_ID = "serverEnvelopeID"

    /** Key storing the template ID used in the process */
    const val TEMPLATE_ID = "templateID"

    /** Key storing the brand ID (if applicable) */
    const val BRAND_ID = "brandId"

    /** Key storing the client-defined user ID */
    const val CLIENT_USER_ID = "clientUserId"

    /** Key storing the button type tapped in the UI */
    const val BUTTON = "button"

    /** Key indicating whether the envelope was created using a template */
    const val CREATED_FROM_TEMPLATE = "created_from_template"

    /** Key indicating whether a signature was captured using a photo */
    const val SIGN_WITH_PHOTO_CAPTURE = "sign_with_photo_capture"

    /** Key storing the start time of an event */
    const val START_TIME = "start_time"

    /** Key for capturing the time duration of a device launch or user session. */
    const val LAUNCH_DURATION = "launch_duration"

    /** Key for storing the signing session render time. */
    const val SIGNING_SESSION_RENDER_TIME = "signingSessionRenderTime"

    /** Key for indicating whether parallel synchronization is enabled. */
    const val PARALLEL_SYNC_ENABLED = "parallel_sync_enabled"

    /** Key for indicating whether the user has successfully completed payload synchronization. */
    const val SYNC_SUCCESS = "sync_success"

    /** Key for indicating whether the authentication flow was successful. */
    const val AUTH_SUCCESS = "auth_success"

    /** Key storing the time-to-live configuration setting. */
    const val TIME_TO_LIVE = "time_to_live"

    /** Key for indicating whether the envelope status is updated after sync. */
    const val UPDATE_ENVELOPE_STATUS_AFTER_SYNC = "update_envelope_status_after_sync"

    /** Key indicating whether the envelope signing process was completed. */
    const val ENVELOPE_SIGN = "envelope_sign"

    /** Key indicating whether captive signing with a URL was used. */
    const val IS_CAPTIVE_SIGNING_WITH_URL = "is_captive_signing_with_url"

    /** Key indicating whether to delete the envelope from the server after sync success. */
    const val DELETE_ENVELOPE_AFTER_SYNC_SUCCESS = "delete_envelope_after_sync_success"

    /** Key indicating whether the user has called the user info API. */
    const val CALLED_USER_INFO_API = "called_user_info_api"

    /** Key display template recipient screen setting. */
    const val DISPLAY_TEMPLATE_RECIP_SCREEN_SETTING = "display_template_recip_screen_setting"

    /** Key storing the cause of the block signing event */
    const val BLOCK_REASON = "block_reason"

    /** Key storing the name of the screen that the user is currently viewing. */
    const val SCREEN_NAME = "screen_name"

    /** Key storing the flag for clearing the cache. */
    const val CLEAR_CACHE_FLAG = "clear_cache_flag"

    /** Key storing the flag for low memory device. */
    const val DEVICE_LOW_MEMORY = "device_low_memory"

    /** Key storing the device memory. */
    const val DEVICE_MEMORY = "device_memory"

    /** Key capturing the method used to adopt a signature */
    const val SIGN_ADOPTION_METHOD = "adoption_method"

    /** Key capturing Recipients and routing order */
    const val RECIPIENTS_AND_RO = "recipients_routing_order"
}
