/*
 * Keeps the recipients of each envelope, addressed by envelope id and, for single-row deletes, by
 * recipient id as well.
 */
package com.dalvoza.androidsdk.domain.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import androidx.room.Update
import com.dalvoza.androidsdk.domain.db.migration.MigrationConstants.Companion.ENVELOPE_RECIPIENT_TABLE_NAME
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeRecipient
import io.reactivex.Single

@Dao
interface EnvelopeRecipientDao {

    /**
     * REPLACE swaps out an existing row with the same primary key, so re-inserting a recipient
     * overwrites it.
     */
    @Insert(onConflict = REPLACE)
    fun insertRecipient(recipient: DbEnvelopeRecipient)

    /**
     * Uses the default ABORT strategy and matches on primary key; a missing row means nothing is
     * changed.
     */
    @Update
    fun updateRecipient(recipient: DbEnvelopeRecipient)

    @Query("SELECT * FROM $ENVELOPE_RECIPIENT_TABLE_NAME WHERE envelopeId = :envelopeId")
    fun getEnvelopeRecipients(envelopeId: String): Single<List<DbEnvelopeRecipient>>

    /**
     * Removes every recipient of the envelope, whereas deleteRecipient below narrows the delete to
     * one recipient id within it.
     */
    @Query("DELETE FROM $ENVELOPE_RECIPIENT_TABLE_NAME WHERE envelopeId = :envelopeId")
    fun deleteEnvelopeRecipients(envelopeId: String)

    @Query("DELETE FROM $ENVELOPE_RECIPIENT_TABLE_NAME WHERE envelopeId = :envelopeId AND recipientId = :recipientId")
    fun deleteRecipient(envelopeId: String, recipientId: String)

}
