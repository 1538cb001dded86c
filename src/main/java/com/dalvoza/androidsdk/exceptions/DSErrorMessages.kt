/*
 * Holds the error texts used across the library as string constants in one object, grouped by
 * area: template use, envelope creation and tab checks, caching and DB access, sync,
 * authentication, offline and online signing, photo capture, template download and web views. The
 * object has no state or methods. Callers read a constant by name, for example
 * DSErrorMessages.ENVELOPE_ERROR_NOT_FOUND, and attach it to whatever failure they report. Every
 * entry is a const val, so each value is fixed when the code is built and can stand wherever
 * Kotlin needs a constant expression, such as an annotation argument.
 */
package com.dalvoza.androidsdk.exceptions

/**
 * The object serves only as a namespace, so nothing has to be set up or called before a message is
 * read.
 */
object DSErrorMessages {
    /**
     * Texts for template use. Two report an id missing from an intent. The rest report absent
     * template data, recipients or envelope defaults, or a failed conversion into an envelope.
     */
    const val TEMPLATE_ERROR_NO_TEMPLATE_ID = "No template Id on the intent"
    const val TEMPLATE_ERROR_NO_ENVELOPE_ID = "No envelope Id on the intent"
    const val TEMPLATE_ERROR_NO_TEMPLATE = "No template found"
    /**
     * Reports a template that exists but lists no recipients. The text above it covers a template
     * that was not found at all.
     */
    const val TEMPLATE_ERROR_NO_TEMPLATE_RECIPIENTS = "No template recipients found"
    const val TEMPLATE_ERROR_UNABLE_TO_CREATE_ENVELOPE = "Unable to create envelope from template"
    const val TEMPLATE_ERROR_NO_ENVELOPE_DEFAULTS = "EnvelopeDefaults are not set"
    /**
     * Online envelope creation has its own text, ONLINE_ENVELOPE_CREATION_ERROR. Keep both in step
     * when changing wording about online support.
     */
    const val TEMPLATE_ERROR_ONLINE_SIGNING_NOT_IMPLEMENTED = "Online signing has not been implemented yet"
    const val TEMPLATE_ERROR_ENVELOPE_DEFAULTS = "Error in Envelope Defaults"
    const val TEMPLATE_ERROR_IN_RETRIEVING_DOWNLOADED_TEMPLATES = "Error in retrieving the downloaded templates"
    const val TEMPLATE_LAST_MODIFIED_DATE_ERROR = "Template last modified date is null"
    const val TEMPLATE_NO_DOWNLOADED_TEMPLATES_AVAILABLE = "No downloaded templates available"

    /**
     * These three texts choose the entry point by photo settings. When the Sign with Photo setting
     * or its capture implementation is off, the text points to useTemplateOffline. When the
     * implementation is on, it points to useTemplateOfflineWithPhoto. The API names are held only
     * as text, so renaming either API means editing these strings by hand.
     */
    const val TEMPLATE_OFFLINE_SIGNING_ERROR_SIGN_WITH_PHOTO_NOT_ENABLED = "Sign with Photo setting is not enabled. Use useTemplateOffline API to start Template Offline Signing"
    const val TEMPLATE_OFFLINE_SIGNING_ERROR_SIGN_WITH_PHOTO_IMPLEMENTATION_NOT_ENABLED = "Sign with Photo Capture implementation is not enabled. Use useTemplateOffline API to start Template Offline Signing"
    const val TEMPLATE_OFFLINE_SIGNING_ERROR_SIGN_WITH_PHOTO_IMPLEMENTATION_ENABLED = "Sign with Photo Capture implementation is enabled. Use useTemplateOfflineWithPhoto API to start Template Offline Signing"

    /**
     * Envelope-creation texts. Several quote a numeric limit: 25 MB, 2000 pages, 49 and 100
     * characters for custom fields, and 950, 1000 and 10000 characters for names, subject and
     * blurb. These limits exist here only as wording. Changing a number in a message does not
     * change any check, and a changed check needs its message edited to match.
     */
    const val ENVELOPE_CREATION_DUPLICATE_RECIPIENT_IDS = "Duplicate recipient Ids are not allowed."
    const val ENVELOPE_CREATION_INVALID_RECIPIENT_IDS = "recipientId must be an integer > 1"
    const val ENVELOPE_CREATION_DUPLICATE_RECIPIENTS = "Duplicate recipients are not allowed in same routing order."
    const val ENVELOPE_CREATION_INVALID_SIGNER_NAME = "signerName must be provided"
    const val ENVELOPE_CREATION_INVALID_SIGNER_EMAIL = "signerEmail must be an valid email address"
    const val ENVELOPE_CREATION_INVALID_HOST_EMAIL = "hostEmail must be an valid email address"
    const val ENVELOPE_CREATION_MINIMUM_RECIPIENTS_ERROR = "At least one recipient is required to create an envelope."
    /**
     * These two texts form a pair of rules. Each non carbon copy recipient needs at least one tab,
     * and a Carbon Copy recipient may have none.
     */
    const val ENVELOPE_CREATION_MINIMUM_TABS_ERROR = "At least one Tab is needed for each non carbon copy recipient."
    const val ENVELOPE_CREATION_TABS_NOT_ALLOWED_FOR_ERROR = "No Tabs are allowed for recipient of type Carbon Copy."
    const val ENVELOPE_CREATION_DUPLICATE_DOCUMENT_IDS = "Duplicate document Ids are not allowed."
    /**
     * Names the three required document fields exactly as callers see them. Keep this text in step
     * if a field is renamed.
     */
    const val ENVELOPE_CREATION_MISSING_DOCUMENT_FIELDS = "documentId, name, and uri are required"
    const val ENVELOPE_CREATION_INVALID_DOCUMENT_FORMAT_ERROR = "File is not a valid, parseable, password-free PDF"
    const val ENVELOPE_CREATION_DOCUMENT_EXCEEDS_SIZE_LIMIT_ERROR = "Your document must be smaller than 25 MB."
    const val ENVELOPE_CREATION_DOCUMENT_EXCEEDS_PAGE_LIMIT_ERROR = "Your document must contain less than 2000 pages."
    /**
     * Ties tabs to recipients: a tab's recipientId must equal the Id of the recipient that owns
     * it.
     */
    const val ENVELOPE_CREATION_MISMATCH_TAB_RECIPIENT_IDS = "Tab recipientId must match recipient's Id"
    const val ENVELOPE_CREATION_DOCUMENT_DOCUMENT_URI_ERROR = "Error in Document Uri"
    const val ENVELOPE_CREATION_UNSUPPORTED_TABS_ERROR = "Unsupported tabs found on recipient."
    const val ONLINE_ENVELOPE_CREATION_ERROR = "Online Envelope creation is not supported at this time."
    const val ENVELOPE_CREATION_INVALID_TEXT_CUSTOMFIELDS = "Invalid Text CustomField."
    const val ENVELOPE_CREATION_INVALID_LIST_CUSTOMFIELDS = "Invalid List CustomField"
    const val ENVELOPE_CREATION_CUSTOMFIELD_MISSING_VALUES = "fieldId, name, and value are required for textCustomFields"
    const val ENVELOPE_CREATION_CUSTOMFIELD_NAME_EXCEEDS_MAX_LIMIT = "CustomField's name must not exceed 49 characters in length."
    const val ENVELOPE_CREATION_CUSTOMFIELD_VALUE_EXCEEDS_MAX_LIMIT = " CustomField's value must not exceed 100 characters in length."
    const val ENVELOPE_CREATION_ENVELOPE_NAME_LENGTH = "Envelope name must be less than 950 characters in length."
    const val ENVELOPE_CREATION_DOCUMENT_NAME_LENGTH = "Document name must be less than 1000 characters in length."
    const val ENVELOPE_CREATION_EMAIL_SUBJECT_LENGTH = "Email subject must be less than 1000 characters in length."
    const val ENVELOPE_CREATION_EMAIL_BLURB_LENGTH = "Email blurb must be less than 10000 characters in length."
    const val ENVELOPE_CREATION_INVALID_EMAIL_ADDRESS_ERROR = "Invalid email address. Sample format account@company.com<"
    const val ERROR_DOCUMENT_NO_DATA = "There is no data in the document"

    /**
     * Tab geometry texts. Each one states "greater than zero" for a single field: page number, x
     * and y positions, height, width, or one of the two anchor offsets.
     */
    const val ENVELOPE_CREATION_TABS_PAGE_NUMBER_INVALID = "PageNumber must be greater than zero"
    const val ENVELOPE_CREATION_TABS_X_POSITION_INVALID = "xPosition must be greater than zero"
    const val ENVELOPE_CREATION_TABS_Y_POSITION_INVALID = "yPosition must be greater than zero"
    const val ENVELOPE_CREATION_TABS_HEIGHT_INVALID = "Height must be greater than zero"
    const val ENVELOPE_CREATION_TABS_WIDTH_INVALID = "Width must be greater than zero"
    /**
     * Anchor placement texts cover the units, the offsets, an empty anchor string and, further
     * down, duplicate anchor strings.
     */
    const val ENVELOPE_CREATION_TABS_ANCHOR_UNITS_INVALID = "Invalid Anchor Units specified"
    const val ENVELOPE_CREATION_TABS_ANCHOR_X_OFFSET_INVALID = "Anchor XOffset must be greater than zero"
    const val ENVELOPE_CREATION_TABS_ANCHOR_Y_OFFSET_INVALID = "Anchor YOffset must be greater than zero"
    const val ENVELOPE_CREATION_TABS_ANCHOR_STRING_EMPTY = "Anchor String cannot be empty"
    /**
     * Texts for required tab fields, each naming one field that must be given. As their wording
     * states, the list-item and radio-group texts apply only to those tab kinds.
     */
    const val ENVELOPE_CREATION_TABS_RECIPIENT_ID_EMPTY = "RecipientId must be specified"
    const val ENVELOPE_CREATION_TABS_DOCUMENT_ID_EMPTY = "DocumentId must be specified"
    const val ENVELOPE_CREATION_TABS_TAB_TYPE_EMPTY = "Tab type must be specified"
    const val ENVELOPE_CREATION_TABS_PAGE_NUMBER_EMPTY = "Tab pageNumber must be specified"
    const val ENVELOPE_CREATION_TABS_LIST_ITEMS_EMPTY = "List items must be specified for List tabs"
    const val ENVELOPE_CREATION_TABS_LIST_ITEMS_VALUE_EMPTY = "List items must contain specified default value"
    const val ENVELOPE_CREATION_TABS_RADIO_GROUP_NAME_EMPTY = "Group name must be specified for RadioGroup tabs"
    const val ENVELOPE_CREATION_TABS_ANCHOR_STRING_DUPLICATE = "Duplicate Anchor Strings found"

    /**
     * Document- and envelope-level creation failures follow: URI format, copying, a missing file
     * and a blank envelope name.
     */
    const val ENVELOPE_CREATION_INVALID_ROUTING_ORDER = "recipientId must be an integer > 1"
    const val ENVELOPE_CREATION_INVALID_URI = "Invalid URI format"
    const val ENVELOPE_CREATION_DOCUMENT_COPYING_ERROR = "Unable to copy document file"
    const val ENVELOPE_CREATION_FILE_NOT_FOUND = "File not found at specified URI."
    const val ENVELOPE_CREATION_INVALID_ENVELOPE_NAME = "A valid envelopeName is required and it cannot be null or blank."
    /**
     * Texts for the local envelope lifecycle: create, cache, load, fetch from the DB, delete and
     * document download.
     */
    const val ENVELOPE_ERROR_CREATE_ENVELOPE = "Unable to create envelope"
    const val ENVELOPE_ERROR_CACHE = "Unable to cache envelope"
    const val ENVELOPE_ERROR_LOAD = "Unable to load envelope"
    const val ENVELOPE_GET_CACHED_ENVELOPE_ERROR = "Error occurred while fetching the envelope from DB"
    const val ENVELOPE_DELETE_CACHED_ENVELOPE_ERROR = "Unable to delete envelope from DB"
    const val ENVELOPE_DOCUMENT_DOWNLOAD_ERROR = "Error in Downloading Document"
    /**
     * Three separate texts cover a missing cache directory path, a missing document file and a
     * wrong document type.
     */
    const val ENVELOPE_DOCUMENT_CACHE_DIR_NULL_ERROR = "CacheDirPath is null"
    const val ENVELOPE_DOCUMENT_FILE_ERROR = "Document file does not exists"
    const val ENVELOPE_DOCUMENT_INVALID_DOCUMENT_TYPE_ERROR = "Invalid document type"
    const val ENVELOPE_ERROR_NO_RECIPIENTS = "Envelope contains no recipients"
    const val ENVELOPE_ERROR_NOT_FOUND = "No envelope found"
    const val ENVELOPE_ERROR_UNABLE_TO_CREATE_ENVELOPE = "Unable to create envelope from local envelope"
    const val ENVELOPE_ID_NULL = "Envelope ID is null"
    const val OFFLINE_SIGNING_ERROR_LAUNCHING_OFFLINE_SIGNING = "Cannot launch Offline Signing"
    /**
     * Sync-start texts. One covers an empty set of pending envelopes, and the other refuses a
     * second sync-all call while one is running.
     */
    const val NO_ENVELOPES_TO_SYNC_ERROR = "There are no pending envelopes to sync"
    const val ENVELOPES_SYNC_ALL_IN_PROGRESS_ERROR = "Unable to start sync all call. Another Sync all call is in Progress"
    const val OFFLINE_SIGNING_DUPLICATE_RECIPIENTS_ERROR = "You cannot repeat a signer in offline."

    /**
     * These two texts separate a null fetch result from a fetched envelope that has no matching DB
     * entry.
     */
    const val ENVELOPE_FETCHED_ENVELOPE_NULL = "Fetched envelope is null"
    const val ENVELOPE_FETCHED_ENVELOPE_NOT_FOUND_IN_DB = "Fetched envelope is not found in DB"

    /**
     * Authentication texts cover an expired access token with no refresh token and an expired
     * session. The third covers a login under a different account, and its text points to
     * setClearCachedData.
     */
    const val AUTHENTICATION_TOKEN_EXPIRED_NO_REFRESH_TOKEN = "Access token has expired and no refresh token exists."
    const val AUTHENTICATION_ERROR_INVALID_SESSION = "Session has expired. Please log in again."
    const val AUTHENTICATION_ERROR_LOGGED_WITH_ANOTHER_ACCOUNT = "Error in Authentication. In order to log in with a new account, set setClearCachedData to true on an instance of DocuSign class."

    // DB Errors
    const val ENVELOPE_DB_ERROR_FOR_ENVELOPE_DAO_NOT_FOUND = "Envelope's data access object not found in the DB"
    const val ENVELOPE_DB_ERROR_FOR_DOCUMENTS_DAO_NOT_FOUND = "Envelope Document's data access object not found"
    const val ENVELOPE_DB_ERROR_FOR_RECIPIENT_DAO_NOT_FOUND = "Envelope Recipient's data access object not found in the DB"
    const val ENVELOPE_DB_ERROR_FOR_TAB_DAO_NOT_FOUND = "Envelope Tab's data access object not found in the DB"
    const val ENVELOPE_DB_ERROR_FOR_CUSTOMFIELDS_DAO_NOT_FOUND = "Envelope CustomField's data access object not found in the DB"

    /**
     * These differ from the texts above. Here the lookup ran, but nothing came back for the
     * envelope.
     */
    const val ENVELOPE_DB_ERROR_FOR_ENVELOPE_NOT_FOUND = "Envelope not found in the DB"
    const val ENVELOPE_DB_ERROR_FOR_DOCUMENTS_NOT_FOUND = "No documents are found in the DB for this envelope"
    const val ENVELOPE_DB_ERROR_FOR_RECIPIENTS_NOT_FOUND = "No recipients are found in the DB for this envelope"

    /**
     * General DB texts. DB_ERROR carries no detail, so it fits any access failure.
     */
    const val ENVELOPE_DB_ERROR_FOR_SYNC_STATUS = "Error in accessing DB for syncStatus"
    const val ENVELOPE_DB_ERROR_FOR_ENVELOPE_IDS_GIVEN_SYNC_STATUS = "Error in getting envelopeId's from DB for syncStatus"
    const val DB_ERROR = "Error in accessing DB"

    /**
     * Server-state texts. Two direct the caller elsewhere: a missing server envelope points to
     * signOffline with DSOfflineSigningListener, and an envelope already signed offline is
     * reported as waiting for sync.
     */
    const val ENVELOPE_STATUS_NOT_COMPLETED_ERROR = "Envelope is not a Completed Envelope"
    const val ENVELOPE_ERROR_ENVELOPE_DOES_NOT_EXIST_ON_SERVER = "Envelope does not exist on server. Use signOffline with DSOfflineSigningListener param for Offline Signing"
    const val ENVELOPE_ERROR_ENVELOPE_SIGNED_OFFLINE_WAITING_FOR_SYNC = "Envelope is signed Offline and waiting for syncing"
    const val ENVELOPE_ERROR_ENVELOPE_NOT_CACHED_FOR_OFFLINE_SIGNING = "Envelope is not cached for Offline Signing"
    const val ENVELOPE_ERROR_GET_ENVELOPE_STATUS_NOT_COMPLETED = "Failed to get envelope. Envelope status is not completed"
    /**
     * The three network texts split one sync failure by cause: no connection, slow connection or
     * low signal. ENVELOPE_SYNC_ERROR_MESSAGE names no cause. ENVELOPE_SYNC_STATUS_ERROR states
     * that sync accepts only envelopes in Sync Pending or Sync Failed status.
     */
    const val ENVELOPE_SYNC_NO_NETWORK_ERROR = "Unable to sync offline signed envelope due to no Network Connection"
    const val ENVELOPE_SYNC_SLOW_NETWORK_ERROR = "Unable to sync offline signed envelope due to slow network connection"
    const val ENVELOPE_SYNC_LOW_NETWORK_SIGNAL_ERROR = "Unable to sync offline signed envelope due to low network signal"
    const val ENVELOPE_SYNC_ERROR_MESSAGE = "Unable to sync offline signed envelope"
    const val ENVELOPE_SYNC_STATUS_ERROR = "Unable to sync offline signed envelope. Envelope is in neither Sync Pending nor Sync Failed status"
    const val ENVELOPE_SYNC_DB_UPDATE_ERROR = "Unable to update the DB with envelope sync status"

    /**
     * Cache maintenance texts cover reading, replacing and updating a cached envelope or
     * recipient, plus a recipient tab missing from the DB.
     */
    const val ENVELOPE_GET_CACHED_ENVELOPE_NULL_ERROR = "No cached envelope found"
    const val ENVELOPE_REPLACE_CACHED_ENVELOPE_ERROR = "Failed to replace envelope"
    const val ENVELOPE_UPDATE_CACHED_ENVELOPE_ERROR = "Failed to update envelope"
    const val ENVELOPE_UPDATE_CACHED_RECIPIENT_ERROR = "Failed to update recipient"
    const val ENVELOPE_DB_FAILED_TO_CACHE_ERROR = "Failed to cache envelope"
    const val ENVELOPE_DB_RECIPIENT_TAB_NOT_FOUND = "Envelope recipient tab not found in the DB"

    /**
     * Signing refusal texts, each naming one envelope feature that blocks signing, such as
     * supplemental docs, no tabs, a correction in progress, notary or signing groups.
     */
    const val SIGNING_ERROR = "Error while Signing the envelope"
    const val SIGNING_ERROR_NO_DOCUMENTS = "There are no documents in the envelope"
    const val SIGNING_ERROR_SBS = "Standards-Based Signatures not supported"
    const val SIGNING_ERROR_SUPP_DOCS = "Cannot Sign an envelope with Supplemental docs"
    const val SIGNING_ERROR_FREE_FORM = "Cannot Sign envelope with no tabs"
    const val SIGNING_ERROR_CORRECT_DOCUMENT_UNAVAILABLE = "The sender is currently correcting this document. Please try accessing it again later."
    const val SIGNING_ERROR_ENOTARY = "Notary not supported"
    const val SIGNING_ERROR_SIGNING_GROUPS = "Signing groups not supported"
    /**
     * Photo capture texts cover a cancel, a failed capture, a failure to open the file and a
     * failed compression. The size text states a 200 KB cap, which, like the other limits here,
     * exists only as wording.
     */
    const val SIGN_WITH_PHOTO_CANCELLED = "Sign with Photo image capture is cancelled"
    const val SIGN_WITH_PHOTO_ERROR_IN_CAPTURING_IMAGE = "Unable to capture image for Sign with Photo"
    const val SIGN_WITH_PHOTO_ERROR_OPENING_IMAGE_FILE = "Unable to open Sign with Photo image file"
    const val SIGN_WITH_PHOTO_ERROR_COMPRESSING_IMAGE = "Error in compressing image"
    const val SIGN_WITH_PHOTO_COMPRESSED_IMAGE_SIZE = "Compressed image is greater than 200 KB"
    /**
     * Offline signing null texts, one per missing input: the signer, the signature or initials
     * annotation and image, and a failed Bitmap-to-String conversion.
     */
    const val OFFLINE_SIGNING_SIGNER_ERROR = "Signer is null"
    const val OFFLINE_SIGNING_SIGNATURE_ANNOTATION_ERROR = "Signature Annotation is null"
    const val OFFLINE_SIGNING_SIGNATURE_IMAGE_ERROR = "Signature Image is null"
    const val OFFLINE_SIGNING_INITIAL_IMAGE_ERROR = "Initial Image is null"
    const val OFFLINE_SIGNING_INITIAL_ANNOTATION_ERROR = "Initials Annotation is null"
    const val OFFLINE_SIGNING_BITMAP_CONVERSION_ERROR = "Error while converting Bitmap to String"
    const val OFFLINE_SIGNING_SIGNER_ANCHOR_TABS_NOT_FOUND_ERROR = "Anchor tabs not found"
    /**
     * Role-name texts cover an in-person recipient without a role name, two recipients sharing
     * one, and the rule that every recipient needs one.
     */
    const val SIGNING_ERROR_IPS_RECIPIENT_MISSING_ROLE_NAME = "In-person recipient missing role name"
    const val SIGNING_ERROR_ENVELOPE_HAS_NO_ACTIVE_RECIPIENTS = "Envelope has no active recipients"
    const val SIGNING_ERROR_CONFLICTING_RECIPIENTS_WITH_SAME_ROLE = "Conflicting recipients with same role name"
    const val SIGNING_ERROR_ALL_RECIPIENTS_MUST_HAVE_ROLE_NAME = "All recipients must have role names"
    const val SIGNING_ERROR_GET_CACHED_TEMPLATE = "Failed to get cached template"

    // Offline Signing Messages
    const val ENVELOPE_OFFLINE_SIGNING_ENVELOPE_CFR_21 = "Envelope is CFR Part 11"
    const val ENVELOPE_OFFLINE_SIGNING_ENVELOPE_STATUS_ERROR = "Envelope status is neither sent nor delivered"
    /**
     * This text ends with a space, so a status appended straight after it reads as a separate
     * word. ONLINE_SIGNING_ERROR_CANNOT_SIGN_ENVELOPE_WITH_STATUS has no trailing space.
     */
    const val ENVELOPE_OFFLINE_SIGNING_CANNOT_SIGN_ENVELOPE_WITH_STATUS = "Cannot Sign envelope with status "
    const val ENVELOPE_OFFLINE_SIGNING_ENVELOPE_IS_DOWNLOADING = "Envelope is Downloading"
    const val ENVELOPE_OFFLINE_SIGNING_ENVELOPE_SUPPLEMENTAL_DOCS = "Envelope with Supplemental Docs is not allowed for Offline Signing"
    const val ENVELOPE_OFFLINE_SIGNING_ROUTING_ORDER_NOT_SAME_ERROR = "Envelope Recipient routing order is not same as current routing order"
    const val ENVELOPE_OFFLINE_SIGNING_NO_RECIPIENT_STATUS_ERROR = "No envelope recipient status"
    const val ENVELOPE_OFFLINE_SIGNING_RECIPIENT_STATUS_ERROR = "Envelope recipient status is not sent or delivered"
    const val ENVELOPE_OFFLINE_SIGNING_ENVELOPE_NOT_ELIGIBLE = "Envelope is not allowed for Offline Signing"
    const val ENVELOPE_OFFLINE_SIGNING_NO_DOCUMENTS_FOUND = "No documents are found in the envelope for Offline Signing"
    const val ENVELOPE_OFFLINE_SIGNING_NO_CURRENT_RECIPIENTS_ERROR = "No current envelope recipients"
    const val ENVELOPE_OFFLINE_SIGNING_RECIPIENT_OFFLINE_SIGNING_HASH_EMPTY_ERROR = "Envelope recipient offlineSigningHash is empty"
    const val ENVELOPE_OFFLINE_SIGNING_NOT_ENVELOPE_RECIPIENT_ERROR = "Recipient is not Envelope recipient"
    const val ENVELOPE_OFFLINE_SIGNING_UNSUPPORTED_RECIPIENT_TYPE_ERROR = "Unsupported recipient type"
    const val ENVELOPE_OFFLINE_SIGNING_RECIPIENT_CANNOT_SIGN_OFFLINE_ERROR = "Envelope recipient cannot sign offline"
    const val ENVELOPE_OFFLINE_SIGNING_RECIPIENT_CANNOT_BE_NOTARY_ERROR = "Envelope recipient ips type cannot be notary"
    const val ENVELOPE_OFFLINE_SIGNING_RECIPIENT_CANNOT_HAVE_PAYMENTS_AVAILABLE_ERROR = "Envelope recipient cannot have payments available"
    /**
     * Like the two signing group texts and the unsupported tab type text below, this one ends with
     * a colon, leaving room for a value. No space follows the colon, so any appended value needs
     * its own separator.
     */
    const val ENVELOPE_OFFLINE_SIGNING_RECIPIENT_NOT_VALID_STATUS_ERROR = "Envelope recipient type is not valid:"
    const val ENVELOPE_OFFLINE_SIGNING_RECIPIENT_IS_SBS_SIGNER_ERROR = "Envelope recipient cannot be SBS Signer"
    const val ENVELOPE_OFFLINE_SIGNING_NO_RECIPIENT_TABS_ERROR = "No Envelope recipient tabs"
    const val ENVELOPE_OFFLINE_SIGNING_RECIPIENT_CANNOT_HAVE_STAMP_TYPE_STAMP_ERROR = "Envelope recipient cannot have DSStampType.STAMP"
    const val ENVELOPE_OFFLINE_SIGNING_MOBILE_SIGNING_BLOCKED = "Mobile Signing is blocked on sender's account"
    /**
     * Same three-way split as the template photo texts above, but these point to signOffline and
     * signOfflineWithPhoto.
     */
    const val ENVELOPE_OFFLINE_SIGNING_ERROR_SIGN_WITH_PHOTO_NOT_ENABLED = "Sign with Photo setting is not enabled. Use signOffline API to start Envelope Offline Signing"
    const val ENVELOPE_OFFLINE_SIGNING_ERROR_SIGN_WITH_PHOTO_IMPLEMENTATION_NOT_ENABLED = "Sign with Photo Capture implementation is not enabled. Use signOffline API to start Envelope Offline Signing"
    const val ENVELOPE_OFFLINE_SIGNING_ERROR_SIGN_WITH_PHOTO_IMPLEMENTATION_ENABLED = "Sign with Photo Capture implementation is enabled. Use signOfflineWithPhoto API to start Envelope Offline Signing"
    const val ENVELOPE_OFFLINE_SIGNING_IN_SESSION_NOT_ENABLED = "User Account In Session is not enabled for Offline Signing"
    const val ENVELOPE_OFFLINE_SIGNING_READ_ONLY_EMPTY_TEXT_TAB_ERROR = "Read only empty text tab"
    const val ENVELOPE_OFFLINE_SIGNING_RECIPIENT_HAS_SIGNING_GROUP_ID_ERROR = "Envelope recipient cannot have signingGroupId:"
    const val ENVELOPE_OFFLINE_SIGNING_RECIPIENT_HAS_SIGNING_GROUP_NAME_ERROR = "Envelope recipient cannot have signingGroupName:"
    /**
     * Unlike the two texts above it, this one has no trailing colon and covers either signing
     * group field.
     */
    const val ENVELOPE_OFFLINE_SIGNING_SIGNING_GROUP_ID_ERROR = "Envelope recipient has signingGroupId or signingGroupName"
    const val ENVELOPE_OFFLINE_SIGNING_UNSUPPORTED_TAB_TYPE_ERROR = "Unsupported tab type:"
    /**
     * Texts for template conversion and cached templates: a null template, a failed DB step, and
     * failures retrieving or deleting a cached template.
     */
    const val ENVELOPE_TEMPLATE_CONVERSION_FAILED_NULL_TEMPLATE = "Null template - cannot convert"
    const val ENVELOPE_TEMPLATE_CONVERSION_FAILED_DB_ERROR = "Failed to convert template to envelope"
    const val TEMPLATE_CACHED_TEMPLATE_RETRIEVE_ERROR = "Unable to get cached template"
    const val TEMPLATE_CACHED_TEMPLATE_DELETE_ERROR = "Error in deleting the cached template"

    // online signing error messages
    const val ONLINE_SIGNING_ERROR_PAYMENT = "Cannot Sign an envelope with Payment tab"
    const val ONLINE_SIGNING_ERROR_STAMPS = "Cannot Sign an envelope with Stamp tab"
    const val ONLINE_SIGNING_ERROR_RECIPIENTS_CANNOT_SIGN = "Cannot Sign with the recipients"
    const val ONLINE_SIGNING_ERROR_AUTH_FAILED = "Signer has entered wrong access code."
    const val ONLINE_SIGNING_ERROR_CFR_PART_11 = "Cannot Sign CFR Part 11 Envelope"
    const val ONLINE_SIGNING_ERROR_MOBILE_SIGNING_DISABLED = "Mobile Signing is Disabled"
    const val ONLINE_SIGNING_ERROR_CANNOT_SIGN_ENVELOPE_WITH_STATUS = "Cannot Sign envelope with status"
    /**
     * Two ways a session ends without signing: declined or expired.
     */
    const val ONLINE_SIGNING_ERROR_SIGNING_DECLINED = "Signing session is declined"
    const val ONLINE_SIGNING_ERROR_SIGNING_SESSION_EXPIRED = "Signing session is expired"
    /**
     * Captive signing texts cover an envelope with no captive recipients, a recipient who is not
     * the first signer, and signing blocked for the recipient.
     */
    const val SIGNING_ERROR_CAPTIVE_SIGNING_ENVELOPE_HAS_NO_ACTIVE_RECIPIENTS = "Envelope has no captive signing recipients"
    const val SIGNING_ERROR_CAPTIVE_SIGNING_NOT_FIRST_SIGNER = "Not a first signer"
    const val SIGNING_ERROR_CAPTIVE_SIGNING_BLOCKED = "Cannot Sign envelope for this recipient"

    // Sign With Photo error messages
    const val SIGNING_ERROR_SIGNATURE_BITMAP_UNAVAILABLE = "Unable to get Bitmap"

    // Template error messages
    const val TEMPLATE_DOWNLOAD_ERROR = "Template downloaded with error"

    // WebView error messages
    const val WEB_ERROR_ACCESS_DENIED = "Web url access denied"
}
