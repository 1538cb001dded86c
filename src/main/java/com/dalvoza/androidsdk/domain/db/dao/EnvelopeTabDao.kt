/*
 * Stores the tabs of each envelope, scoped by envelope id and optionally by recipient id. Tabs can
 * be read or cleared for one recipient, or read for the whole envelope.
 */
package com.dalvoza.androidsdk.domain.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import androidx.room.Update
import com.dalvoza.androidsdk.domain.db.migration.MigrationConstants.Companion.ENVELOPE_TAB_TABLE_NAME
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeTab
import io.reactivex.Single

@Dao
interface EnvelopeTabDao {
    @Insert(onConflict = REPLACE)
    fun insertTab(tab: DbEnvelopeTab)

    @Update
    fun updateTab(tab: DbEnvelopeTab)

    /**
     * Both ids must match, so the same recipient id under another envelope is excluded.
     */
    @Query("SELECT * FROM $ENVELOPE_TAB_TABLE_NAME WHERE recipientId = :recipientId AND envelopeId = :envelopeId")
    fun getRecipientTabs(
        recipientId: String,
        envelopeId: String
    ): Single<List<DbEnvelopeTab>>

    /**
     * Returns the tabs of all recipients of the envelope.
     */
    @Query("SELECT * FROM $ENVELOPE_TAB_TABLE_NAME WHERE envelopeId = :envelopeId")
    fun getAllTabs(envelopeId: String): Single<List<DbEnvelopeTab>>

    /**
     * Removes only this recipient's tabs; tabs of other recipients in the envelope stay.
     */
    @Query("DELETE FROM $ENVELOPE_TAB_TABLE_NAME WHERE recipientId = :recipientId AND envelopeId = :envelopeId")
    fun deleteEnvelopeRecipientTabs(recipientId: String, envelopeId: String)

}
