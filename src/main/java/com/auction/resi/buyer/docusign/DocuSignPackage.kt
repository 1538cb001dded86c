package com.auction.resi.buyer.docusign

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The module's package: the host app lists it to add DocuSignModule to React Native.
 */
class DocuSignPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(DocuSignModule(reactContext))
    }
}
