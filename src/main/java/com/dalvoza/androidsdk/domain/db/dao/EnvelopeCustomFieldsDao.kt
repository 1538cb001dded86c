/*
 * Keeps custom field rows per envelope id: insert adds one row, the read lists every row for an
 * envelope, and the delete clears all of them for that envelope.
 */
package com.dalvoza.androidsdk.domain.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.dalvoza.androidsdk.domain.db.migration.MigrationConstants.Companion.ENVELOPE_CUSTOM_FIELDS_NAME
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeCustomFields
import io.reactivex.Single

@Dao
interface EnvelopeCustomFieldsDao {

    /**
     * No conflict strategy is set, so Room's default ABORT applies: a row whose primary key
     * already exists makes the insert throw instead of replacing it.
     */
    @Insert
    fun insertCustomFields(customFields: DbEnvelopeCustomFields)

    /**
     * Emits an empty list when the envelope has no stored fields.
     */
    @Query("SELECT * FROM $ENVELOPE_CUSTOM_FIELDS_NAME WHERE envelopeId = :envelopeId")
    fun getEnvelopeCustomFields(envelopeId: String): Single<List<DbEnvelopeCustomFields>>

    @Query("DELETE FROM $ENVELOPE_CUSTOM_FIELDS_NAME WHERE envelopeId = :envelopeId")
    fun deleteEnvelopeCustomFields(envelopeId: String)
}
