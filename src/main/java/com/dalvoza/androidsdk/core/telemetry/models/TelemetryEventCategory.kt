package com.dalvoza.androidsdk.core.telemetry.models

/**
 * Enum class representing various telemetry event categories and their associated categories.
 * 
 * This class defines a comprehensive list of telemetry events that the DocuSign Android SDK
 * tracks for analytics and monitoring. Each enum constant has an associated "event" string
 * (the specific event name) and "category" string (the broader category grouping).
 *
 */
enum class TelemetryEventCategory(val event: String, val category: String) {

    /** Represents events related to user authentication. */
    AUTHENTICATION("authentication", "Android SDK Authentication"),

    /** Event triggered when a signing ceremony begins. */
    START_SIGNING_CEREMONY("start_signing_ceremony", "Android SDK Signing"),

    /** Event indicating that the signing process has started. */
    START_SIGNING("start_signing", "Android SDK Signing"),

    /** Event capturing a user's signature. */
    SIGNATURE("signature", "Android SDK Signing"),

    /** Event capturing a user's initials. */
    INITIALS("initials", "Android SDK Signing"),

    /** Event triggered when the user finishes signing. */
    FINISH_SIGNING("finish_signing", "Android SDK Signing"),

    /** Event indicating the completion of a signing ceremony. */
    FINISH_SIGNING_CEREMONY("finish_signing_ceremony", "Android SDK Signing"),

    /** Event indicating that the user has canceled the signing process. */
    CANCEL_SIGNING("cancel_signing", "Android SDK Signing"),

    /** Event capturing that user's time to sign the synced envelope. */
    SYNC_SIGNING("sync_signing", "Android SDK Signing"),

    /** Event capturing when a user starts signing from template recipient screen. */
    TEMPLATE_RECIPIENT_SCREEN("template_recipient_screen", "Android SDK Signing"),

    /** Represents errors that occur during the synchronization process. */
    SYNC_ERROR("sync_error", "Android SDK Error"),

    /** Represents app crashes. */
    CRASH("app_crash", "Android SDK Crash"),

    /** Represents envelope creation events in sending. */
    ENVELOPE_CREATION("envelope_creation", "Android SDK Sending"),

    // Events specific to Online Signing

    /** Event for errors during online signing. */
    ONLINE_SIGNING_ERROR("signing_error", "Android SDK Online Signing"),

    /** Event for starting an online signing ceremony. */
    ONLINE_SIGNING_START_CEREMONY("start_signing_ceremony", "Android SDK Online Signing"),

    /** Event indicating the beginning of an online signing session. */
    ONLINE_SIGNING_START_SIGNING("start_signing", "Android SDK Online Signing"),

    /** Event capturing an online signature. */
    ONLINE_SIGNING_SIGNATURE("signature", "Android SDK Online Signing"),

    /** Event capturing initials in an online signing session. */
    ONLINE_SIGNING_INITIALS("initials", "Android SDK Online Signing"),

    /** Event triggered when an online signing session is completed. */
    ONLINE_SIGNING_FINISH_SIGNING("finish_signing", "Android SDK Online Signing"),

    /** Event capturing an online signing cancellation. */
    ONLINE_SIGNING_CANCEL_SIGNING("cancel_signing", "Android SDK Online Signing"),

    /** Event indicating the completion of an online signing ceremony. */
    ONLINE_SIGNING_FINISH_SIGNING_CEREMONY("finish_signing_ceremony", "Android SDK Online Signing"),

    /** Event triggered when online signing is blocked due to an issue. */
    ONLINE_SIGNING_BLOCK_SIGNING("block_signing", "Android SDK Online Signing"),

    /** Event measuring render time during an online signing session. */
    ONLINE_SIGNING_RENDER_TIME("signing_render_time", "Android SDK Online Signing"),

    /** Event capturing when a user starts signing from template recipient screen. */
    ONLINE_SIGNING_TEMPLATE_RECIPIENT_SCREEN("template_recipient_screen", "Android SDK Online Signing"),

    /** Event for button taps within the application. */
    BUTTON_TAP("button_tap", "Android SDK UI"),

    /** Event capturing REST API calls. */
    REST_API_CALLS("REST_api_calls", "Android SDK REST"),

    /** Event measuring performance-related metrics. */
    PERFORMANCE_MONITORING("performance", "Android SDK Performance"),
}
