package com.dalvoza.androidsdk.domain.models

data class SigningApiAdoptSignatureTabDetails(
    /**
     * tab type
     */
    val type: String,
    /**
     * left position of the tab
     */
    val left: Float,
    /**
     * top position of the tab
     */
    val top: Float,
    /**
     * width of the tab
     */
    val width: Float,
    /**
     * height of the tab
     */
    val height: Float
) {

    /**
     * Known values for type. Since type is a plain String, other values are still accepted.
     */
    companion object {
        const val SIGN_HERE = "SignHere"
        const val INITIAL_HERE = "InitialHere"
        const val SIGN_HERE_OPTIONAL = "SignHereOptional"
        const val INITIAL_HERE_OPTIONAL = "InitialHereOptional"
    }
}
