package com.dalvoza.androidsdk.domain.models

class TemplateCacheStatus() {
    companion object {
        const val ERROR_CACHED_ERRORDETAILS_NULL = "Error Details not provided"
    }
    var isCached: Boolean = true
    var errorDetails: String? = null

    /**
     * Sets cache status and error details.
     *
     * @param isCached      Indicates whether the template is cached.
     * @param errorDetails  Details of the error that occurred during caching
     */
    fun setCacheStatus(
        isCached: Boolean,
        errorDetails: String?
    ) {
        this.isCached = isCached
        // A cached status always clears errorDetails. An uncached one always carries some, using
        // ERROR_CACHED_ERRORDETAILS_NULL when null is given.
        if(isCached) {
            this.errorDetails = null
        }
        else {
            this.errorDetails = errorDetails ?: ERROR_CACHED_ERRORDETAILS_NULL
        }
    }
}
