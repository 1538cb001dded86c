/*
 * Holds the SDK's numeric error codes as compile-time Int constants, grouped into bands by area:
 * 1–41 for envelope caching, database, sync and network faults, then 200, 300, 400–403, 500–506,
 * 600–602 and 700–705 for single categories. Every value is distinct, so a code maps back to
 * exactly one name. DSException carries its errorCode as a String, so these Ints must be turned
 * into text before being passed along.
 * DSEnvelopeException.DSEnvelopeExceptionCode.INVALID_DELETION follows this, holding "22" to match
 * ENVELOPE_DELETE_ENVELOPE_ERROR. A new code should take an unused value inside its area's band so
 * the grouping stays readable.
 */
package com.dalvoza.androidsdk.exceptions

/**
 * DSErrorCodes is a helper class for defining error codes.
 */
object DSErrorCodes {
    /**
     * Codes 1 through 14 cover building or saving a cached envelope in the local database, where a
     * required piece such as the envelope, its recipients, tabs, documents, custom fields or one
     * of the matching DAOs was null.
     */
    const val ENVELOPE_TEMPLATE_CONVERSION_FAILED_DB_ERROR                  = 1
    const val ENVELOPE_TEMPLATE_CONVERSION_FAILED_NULL_TEMPLATE             = 2
    const val ENVELOPE_DB_ENVELOPE_NULL                                     = 3
    const val ENVELOPE_DB_ENVELOPE_RECIPIENTS_NULL                          = 4
    const val ENVELOPE_DB_ENVELOPE_TABS_NULL                                = 5
    const val ENVELOPE_DB_ENVELOPE_TAB_LIST_ITEMS_NULL                      = 6
    const val ENVELOPE_DB_ENVELOPE_DAO_NULL                                 = 7
    const val ENVELOPE_DB_ENVELOPE_RECIPIENT_DAO_NULL                       = 8
    const val ENVELOPE_DB_ENVELOPE_TAB_DAO_NULL                             = 9
    const val ENVELOPE_DB_ENVELOPE_TAB_LIST_ITEM_DAO_NULL                   = 10
    const val ENVELOPE_DB_ENVELOPE_DOCUMENT_DAO_NULL                        = 11
    const val ENVELOPE_DB_ENVELOPE_DOCUMENTS_NULL                           = 12
    const val ENVELOPE_DB_ENVELOPE_CUSTOM_FIELDS_DAO_NULL                   = 13
    const val ENVELOPE_DB_ENVELOPE_CUSTOM_FIELDS_NULL                       = 14
    const val ENVELOPE_GET_CACHED_ENVELOPE_NULL                             = 15
    const val ENVELOPE_GET_CACHED_ENVELOPE_ERROR                            = 16
    const val ENVELOPE_CACHE_ENVELOPE_ERROR                                 = 17
    const val ENVELOPE_CREATE_ONLINE_ERROR                                  = 18
    const val ENVELOPE_CREATE_ENVELOPE_ERROR                                = 19
    const val ENVELOPE_UPDATE_ENVELOPE_RECIPIENT_ERROR                      = 20
    const val ENVELOPE_UPDATE_ENVELOPE_ERROR                                = 21
    const val ENVELOPE_DELETE_ENVELOPE_ERROR                                = 22
    /**
     * DB_ERROR is a general database failure and is not tied to any single envelope step.
     */
    const val DB_ERROR                                                      = 23
    const val ENVELOPE_SYNC_ERROR                                           = 24
    const val NETWORK_CONNECTION_ERROR                                      = 25
    const val ENVELOPE_GET_ENVELOPE_IDS_ERROR                               = 26
    const val ENVELOPES_SYNC_ALL_ERROR                                      = 27
    const val ENVELOPES_SYNC_ALL_IN_PROGRESS_ERROR                          = 28
    const val NO_ENVELOPES_TO_SYNC_ERROR                                    = 29
    const val ENVELOPE_REPLACE_ENVELOPE_ERROR                               = 30
    const val ENVELOPE_DOCUMENT_DOWNLOAD_ERROR                              = 31
    const val ENVELOPE_RETRIEVING_ERROR                                     = 32
    const val ENVELOPE_ERROR_UPLOADING_SIGNATURE                            = 33
    const val ENVELOPE_ERROR_UPLOADING_INITIALS                             = 34
    const val ENVELOPE_ERROR_GET_RECIPIENT_SIGNATURE                        = 35
    const val ENVELOPE_ERROR_GET_ENVELOPE                                   = 36
    const val ENVELOPE_ERROR_GET_ENVELOPE_STATUS_NOT_COMPLETED             = 37
    /**
     * The network codes 25, 39 and 40 sit among the envelope codes even though they describe
     * connection state rather than an envelope.
     */
    const val SLOW_NETWORK_CONNECTION_ERROR                                 = 39
    const val LOW_NETWORK_SIGNAL_ERROR                                      = 40
    const val ENVELOPE_DB_RECIPIENT_TAB_NOT_FOUND                           = 41
    /**
     * Code 200 is the broader template conversion failure, while 1 and 2 name its database and
     * null-template causes.
     */
    const val ENVELOPE_TEMPLATE_CONVERSION_FAILED_ERROR                     = 200
    const val TEMPLATE_ERROR_ONLINE_SIGNING_NOT_IMPLEMENTED                 = 300
    /**
     * The 400 band covers fetching an envelope and building its documents and custom fields from
     * the result.
     */
    const val ENVELOPE_FETCHED_ENVELOPE_NULL                                = 400
    const val ENVELOPE_GET_ENVELOPE_ERROR                                   = 401
    const val ENVELOPE_GET_ENVELOPE_BUILD_DOCUMENT_ERROR                    = 402
    const val ENVELOPE_GET_ENVELOPE_BUILD_CUSTOM_FIELD_ERROR                = 403
    /**
     * The 500 band lists envelope features that stop online signing, one code per feature.
     */
    const val ONLINE_SIGNING_ERROR_CFR_PART_11                              = 500
    const val ONLINE_SIGNING_ERROR_MOBILE_SIGNING_DISABLED                  = 501
    const val ONLINE_SIGNING_ERROR_SUPP_DOCS                                = 502
    const val ONLINE_SIGNING_ERROR_SBS                                      = 503
    const val ONLINE_SIGNING_ERROR_ENOTARY                                  = 504
    const val ONLINE_SIGNING_ERROR_STAMPS                                   = 505
    const val ONLINE_SIGNING_ERROR_PAYMENT                                  = 506
    /**
     * The 700 band covers offline signing, including download, eligibility, caching and the check
     * for an authenticated user.
     */
    const val ENVELOPE_OFFLINE_SIGNING_DOCUMENT_DOWNLOAD_ERROR              = 700
    const val ENVELOPE_OFFLINE_SIGNING_ENVELOPE_NOT_ELIGIBLE                = 701
    const val ENVELOPE_OFFLINE_SIGNING_ENVELOPE_CACHE_ERROR                 = 702
    const val ENVELOPE_OFFLINE_SIGNING_RECIPIENT_CD_DOWNLOAD_ERROR          = 703
    const val ENVELOPE_OFFLINE_SIGNING_ENVELOPE_IS_DOWNLOADING              = 704
    const val ENVELOPE_OFFLINE_USER_NOT_AUTHENTICATED                       = 705

    /**
     * Authentication codes use the 600 band even though they are declared after the 700 band.
     */
    const val AUTHENTICATION_ERROR_LOGGED_WITH_ANOTHER_ACCOUNT             = 600
    const val AUTHENTICATION_ERROR_INVALID_SESSION                          = 601
    const val AUTHENTICATION_TOKEN_EXPIRED_NO_REFRESH_TOKEN                 = 602
}
