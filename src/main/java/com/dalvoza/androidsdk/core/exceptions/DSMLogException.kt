/*
 * Logging exception built from a non-null message only, so its errorCode stays null.
 */
package com.dalvoza.androidsdk.core.exceptions

class DSMLogException(errorMsg: String) :
    DSMException(errorMsg = errorMsg)
