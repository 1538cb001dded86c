/*
 * Room DAO for the telemetryEvent table. Reads come back as RxJava Singles, and writes run
 * synchronously on the caller's thread. Every query filters on the is-app-event column, so app
 * events and other events form two separate queues in one table, and each flag parameter defaults
 * to false. A sender can read a batch with getBatchEvents and then remove it with
 * deleteBatchEvents, passing the same limit and flag.
 */
package com.dalvoza.androidsdk.core.telemetry.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dalvoza.androidsdk.core.telemetry.db.models.DbTelemetryEvent
import io.reactivex.Single

@Dao
interface TelemetryEventDao {
    /**
     * With REPLACE, caching an event whose id is already stored overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun cacheEvent(event: DbTelemetryEvent)

    /**
     * If no row matches, Room's Single fails with EmptyResultSetException rather than emitting a
     * value.
     */
    @Query("SELECT * FROM telemetryEvent WHERE telemetry_eventId = :eventId AND telemetry_is_app_event = :isAppEvent")
    fun getEvent(eventId: String, isAppEvent: Boolean = false): Single<DbTelemetryEvent>

    @Query("SELECT * FROM telemetryEvent WHERE telemetry_is_app_event = :isAppEvent")
    fun getAllEvents(isAppEvent: Boolean = false): Single<List<DbTelemetryEvent>>

    @Query("SELECT * FROM telemetryEvent WHERE telemetry_is_app_event = :isAppEvent ORDER BY rowid LIMIT :batchLimit")
    fun getBatchEvents(
        batchLimit: Int,
        isAppEvent: Boolean = false
    ): Single<List<DbTelemetryEvent>>

    @Query("DELETE FROM telemetryEvent WHERE telemetry_is_app_event = :isAppEvent")
    fun deleteAllEvents(isAppEvent: Boolean = false)

    @Query("DELETE FROM telemetryEvent WHERE telemetry_eventId = :eventId AND telemetry_is_app_event = :isAppEvent")
    fun deleteEvent(eventId: String, isAppEvent: Boolean = false)

    /**
     * Rows are taken in the same rowid order as getBatchEvents, so these are the rows
     * getBatchEvents returned.
     */
    @Query("DELETE FROM telemetryEvent WHERE telemetry_eventId IN (SELECT telemetry_eventId FROM telemetryEvent WHERE telemetry_is_app_event = :isAppEvent ORDER BY rowid LIMIT :batchLimit)")
    fun deleteBatchEvents(batchLimit: Int, isAppEvent: Boolean = false)
}
