/*
 * Holds the SDK appearance settings: the appearance model, the date format for signed documents,
 * and the light, dark or system theme. The appearance setter mirrors each value into the domain
 * singleton, the date format lives in shared preferences, and the theme is applied through
 * AppCompat's default night mode. The date format methods and both theme accessors are wrapped in
 * the same monitoring pattern. When a monitoring agent exists, it is given the enclosing class and
 * method names and returns an id, which is later passed to postProcess.
 */
package com.dalvoza.androidsdk.delegates

import android.content.Context

import androidx.appcompat.app.AppCompatDelegate

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.util.DSISharedPreferences
import com.dalvoza.androidsdk.core.util.DSMDateUtils
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.dsmodels.DSAppearance
import com.dalvoza.androidsdk.dsmodels.DSTheme

/**
 * Delegate responsible for managing appearance based operation
 */
class DSAppearanceDelegate : DSBaseDelegate() {

    //region Variables
    var appearance: DSAppearance? = null
        set(value) {
            field = value
            // Keeps the domain layer's copy in step, including when null is assigned.
            DSMDomain.getInstance().appearance = value
        }

    /**
     * To update the date format in which you want to show up on signed documents
     *
     * Eg: MM/dd/yyyy
     *
     * @param dateFormat - The date format as string
     */
    fun setDateFormat(context: Context, dateFormat: String) {
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        var performanceId: Long? = null
        if (monitoringAgent != null) {
            // The enclosing class and method of an anonymous object supply the caller's names for
            // the monitoring agent. Either name may be null.
            val className = object {}.javaClass.enclosingClass?.simpleName
            val methodName = object {}.javaClass.enclosingMethod?.name
            performanceId = monitoringAgent.preProcess(className, methodName)
        }
        // An invalid format is dropped silently, and the previously stored format stays in effect.
        if (DSMDateUtils.isValidDateFormat(dateFormat)) {
            DSISharedPreferences(context).setSignDateFormat(dateFormat)
        }
        // Without an agent, performanceId stays null and this safe call does nothing.
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
    }

    /**
     * To get the date format which is used in signed documents
     *
     * Eg: MM/dd/yyyy
     *
     * @return current date format used in signed documents
     */
    fun getDateFormat(context: Context): String? {
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        var performanceId: Long? = null
        if (monitoringAgent != null) {
            val className = object {}.javaClass.enclosingClass?.simpleName
            val methodName = object {}.javaClass.enclosingMethod?.name
            performanceId = monitoringAgent.preProcess(className, methodName)
        }
        // Monitoring ends before the preferences are read, so the read falls outside the measured
        // span.
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        return DSISharedPreferences(context).getSignDateFormat()
    }

    /**
     * Defines default theme of the SDK (Dark/Light). Default is `.light`
     */
    var theme: DSTheme = DSTheme.LIGHT
        set(value) {
            val monitoringAgent = DSMCore.getInstance().monitoringAgent
            var performanceId: Long? = null
            if (monitoringAgent != null) {
                val className = object {}.javaClass.enclosingClass?.simpleName
                val methodName = object {}.javaClass.enclosingMethod?.name
                performanceId = monitoringAgent.preProcess(className, methodName)
            }
            when (value) {
                // Night mode is applied before the field is stored, so the getter returns the new
                // theme only after AppCompat has been told.
                DSTheme.DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                DSTheme.LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                DSTheme.SYSTEM -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
            field = value
            DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        }
    get() {
        val monitoringAgent = DSMCore.getInstance().monitoringAgent
        var performanceId: Long? = null
        if (monitoringAgent != null) {
            val className = object {}.javaClass.enclosingClass?.simpleName
            val methodName = object {}.javaClass.enclosingMethod?.name
            performanceId = monitoringAgent.preProcess(className, methodName)
        }
        DSMCore.getInstance().monitoringAgent?.postProcess(performanceId)
        return field
    }

    //endregion
}
