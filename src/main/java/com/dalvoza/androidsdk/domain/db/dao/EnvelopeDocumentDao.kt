/*
 * Stores the documents of each envelope. Insert replaces a row on key clash. One read returns an
 * envelope's documents in display order, another collects the uri column of every document row
 * across all envelopes, and the delete drops an envelope's documents.
 */
package com.dalvoza.androidsdk.domain.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import com.dalvoza.androidsdk.domain.db.migration.MigrationConstants.Companion.ENVELOPE_DOCUMENT_COLUMN_NAME_ORDER
import com.dalvoza.androidsdk.domain.db.migration.MigrationConstants.Companion.ENVELOPE_DOCUMENT_TABLE_NAME
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeDocument
import io.reactivex.Single

@Dao
interface EnvelopeDocumentDao {

    @Insert(onConflict = REPLACE)
    fun insertDocument(document: DbEnvelopeDocument)

    /**
     * Sorted ascending by the order column, whose name is backquoted in the constant because ORDER
     * is an SQL keyword.
     */
    @Query("SELECT * FROM $ENVELOPE_DOCUMENT_TABLE_NAME WHERE envelopeId = :envelopeId ORDER BY $ENVELOPE_DOCUMENT_COLUMN_NAME_ORDER ASC")
    fun getEnvelopeDocuments(envelopeId: String): Single<List<DbEnvelopeDocument>>

    /**
     * Not filtered by envelope; returns the uri of every row in the table.
     */
    @Query("SELECT uri FROM $ENVELOPE_DOCUMENT_TABLE_NAME")
    fun getEnvelopeDocumentFileURIs(): Single<List<String>>

    @Query("DELETE FROM $ENVELOPE_DOCUMENT_TABLE_NAME WHERE envelopeId = :envelopeId")
    fun deleteEnvelopeDocuments(envelopeId: String)

}
