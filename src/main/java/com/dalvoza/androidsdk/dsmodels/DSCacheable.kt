package com.dalvoza.androidsdk.dsmodels

/**
 * New instances start cacheable with no error details.
 */
class DSCacheable() {

    /**
     * Stores whether the item may be cached.
     */
    var isCacheable: Boolean = true

    /**
     * Stores the reason why the item may not be cached.
     */
    var errorDetails: String? = null

    companion object {
        const val ERROR_CACHEABLE_ERRORDETAILS_NULL = "Error Details not provided"
    }

    /**
     * Mutator for [isCacheable] along with [errorDetails].
     */
    fun setCacheable(isCacheable: Boolean, errorDetails: String?) {
        this.isCacheable = isCacheable

        // A cacheable item keeps no reason, so any earlier one is cleared; an uncacheable item
        // always gets one, with null replaced by the default text.
        if (this.isCacheable) {
            this.errorDetails = null
        } else {
            if (errorDetails == null) {
                this.errorDetails = ERROR_CACHEABLE_ERRORDETAILS_NULL
            } else {
                this.errorDetails = errorDetails
            }
        }
    }
}
