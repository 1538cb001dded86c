/*
 * Keeps one process-wide UI entry object that, once init has created it, opens the
 * signature-drawing screen in either signature or initials mode. Both drawing calls first store
 * the caller's listener on the domain singleton and then start the activity with a "type" extra
 * that selects the mode. getInstance throws until init has run, and reset clears the cached object
 * so that the next init builds a new one.
 */
package com.dalvoza.androidsdk.ui

import android.content.Context
import android.content.Intent
import com.dalvoza.androidsdk.core.exceptions.DSMException
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.dsmodels.DSSignatureType
import com.dalvoza.androidsdk.listeners.DSDrawListener
import com.dalvoza.androidsdk.ui.activities.DrawSignatureActivity

class DSMUI private constructor() {

    private var applicationContext: Context? = null

    companion object {

        private const val INIT_ERROR = "Tried to get DSMUI instance without calling " +
            "init(). Please call the DSMUI.init() method first."

        @Volatile
        private var cachedInstance: DSMUI? = null

        @JvmStatic
        fun init(context: Context): DSMUI {
            // A second init returns the existing instance and keeps the context from the first
            // call, so the new context is ignored.
            return cachedInstance ?: let {
                cachedInstance = DSMUI()
                cachedInstance?.applicationContext = context
                cachedInstance!!
            }
        }

        @JvmStatic
        @Throws(DSMException::class)
        fun getInstance(): DSMUI {
            return cachedInstance ?: throw DSMException(errorMsg = INIT_ERROR)
        }
    }

    @Throws(DSMException::class)
    fun drawSignature(context: Context, drawListener: DSDrawListener) {
        // The listener is stored before the launch, so it is already in place when the screen
        // opens. A DSMException from the domain lookup stops the method before any activity
        // starts.
        DSMDomain.getInstance().drawListener = drawListener
        Intent(context, DrawSignatureActivity::class.java).apply {
            putExtra("type", DSSignatureType.SIGNATURE)
        }.run {
            context.startActivity(this)
        }
    }

    @Throws(DSMException::class)
    fun drawInitials(context: Context, drawListener: DSDrawListener) {
        DSMDomain.getInstance().drawListener = drawListener
        Intent(context, DrawSignatureActivity::class.java).apply {
            putExtra("type", DSSignatureType.INITIALS)
        }.run {
            context.startActivity(this)
        }
    }

    fun reset() { cachedInstance = null }
}
