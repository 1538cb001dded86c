/*
 * Persists envelopes keyed by envelopeId and tracks their sync state. Reads come back as RxJava
 * Singles, while writes run blocking on the caller's thread.
 */
package com.dalvoza.androidsdk.domain.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.dalvoza.androidsdk.domain.db.migration.MigrationConstants.Companion.ENVELOPE_TABLE_NAME
import com.dalvoza.androidsdk.domain.db.models.DbEnvelope
import com.dalvoza.androidsdk.util.SyncStatus
import io.reactivex.Single

@Dao
interface EnvelopeDao {

    /**
     * REPLACE deletes any row with the same primary key and inserts this one, so the call also
     * works as an upsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEnvelope(envelope: DbEnvelope)

    /**
     * Matches by primary key; if no row matches, nothing is written and no error is raised.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateEnvelope(envelope: DbEnvelope)

    /**
     * Because the result is a single object, Room makes the Single fail with
     * EmptyResultSetException when no envelope has this id.
     */
    @Query("SELECT * FROM $ENVELOPE_TABLE_NAME WHERE envelopeId = :id")
    fun getEnvelopeById(id: String): Single<DbEnvelope>

    @Query("DELETE FROM $ENVELOPE_TABLE_NAME WHERE envelopeId = :envelopeId")
    fun deleteEnvelope(envelopeId: String)

    /**
     * Room expands the list into one bound parameter per element, so two statuses become IN (?,
     * ?). An empty list matches no envelope. Only ids are returned, not full rows.
     */
    @Query("SELECT envelopeId FROM $ENVELOPE_TABLE_NAME WHERE syncStatus in (:syncStatus)")
    fun getEnvelopesBySyncStatus(syncStatus: List<SyncStatus>): Single<List<String>>

}
