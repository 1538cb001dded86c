/*
 * Exposes two React Native bridge methods that log and then pass the JavaScript-supplied maps to
 * DocuSignController. The application context reaches the controller only through init, while
 * startFlow passes just the template map.
 */
package com.auction.resi.buyer.docusign

import android.util.Log
import com.dalvoza.androidsdk.core.exceptions.DSMException
import com.dalvoza.androidsdk.exceptions.DSException
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class DocuSignModule(reactContext: ReactApplicationContext?) : ReactContextBaseJavaModule(reactContext) {

  private val DOCUSIGN_TAG = "DOCUSIGN_INFO"

  @ReactMethod
  fun init(initProps: ReadableMap) {
      Log.d(DOCUSIGN_TAG, "DocuSignModule init")
      // Hands over the React application context along with the props, which startFlow does not
      // supply.
      DocuSignController.init(reactApplicationContext, initProps)
  }

  @ReactMethod
  @Throws(DSMException::class, DSException::class)
  fun startFlow(templateProps: ReadableMap) {
      Log.d(DOCUSIGN_TAG, "DocuSignModule startFlow: $currentActivity")
      // Exceptions declared with @Throws are not caught here, so any raised by the controller
      // propagate to the bridge call.
      DocuSignController.startFlow(templateProps)
  }

  override fun getName(): String {
      // JavaScript looks the module up by this string, so renaming it breaks existing callers.
      return "DocuSignModule"
  }
 
}
