/*
 * Room entity holding one cached telemetry event, keyed by eventId. Every field except the id has
 * a default, and timeStamp defaults to the creation time in epoch milliseconds.
 */
package com.dalvoza.androidsdk.core.telemetry.db.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "telemetryEvent")
data class DbTelemetryEvent(

    @PrimaryKey
    @ColumnInfo(name = TELEMETRY_EVENT_ID_PK_COLUMN_NAME)
    var eventId: String,

    val environment: String? = null,

    val site: String? = null,

    val application: String? = null,

    val eventCategory: String? = null,

    val eventName: String? = null,

    val eventType: String? = null,

    val data: Map<String, String>? = null,

    val appVersion: String? = null,

    val timeStamp: Long = System.currentTimeMillis(),

    val traceToken: String? = null,

    @ColumnInfo(name = TELEMETRY_IS_APP_EVENT)
    var isAppEvent: Boolean? = false
) {
    companion object {
        /**
         * The DAO's SQL strings spell these column names out literally, so changing a value here
         * means changing those queries too.
         */
        const val TELEMETRY_EVENT_ID_PK_COLUMN_NAME = "telemetry_eventId"
        const val TELEMETRY_IS_APP_EVENT = "telemetry_is_app_event"
    }
}
