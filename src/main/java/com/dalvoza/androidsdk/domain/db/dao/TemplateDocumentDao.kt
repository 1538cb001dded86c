/*
 * Stores each template's documents. Insert replaces a row on key clash. One read lists a
 * template's documents, another gathers the uri of every template document row, and the delete
 * drops all documents of a template.
 */
package com.dalvoza.androidsdk.domain.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import com.dalvoza.androidsdk.domain.db.migration.MigrationConstants.Companion.TEMPLATE_DOCUMENT_TABLE_NAME
import com.dalvoza.androidsdk.domain.db.models.DbTemplateDocument
import io.reactivex.Single

@Dao
interface TemplateDocumentDao {

    @Insert(onConflict = REPLACE)
    fun insertDocument(document: DbTemplateDocument)

    /**
     * Unlike the envelope document query, no ORDER BY is applied, so row order is whatever SQLite
     * returns.
     */
    @Query("SELECT * FROM $TEMPLATE_DOCUMENT_TABLE_NAME WHERE templateId = :templateId")
    fun getTemplateDocuments(templateId: String): Single<List<DbTemplateDocument>>

    /**
     * Covers all templates, not one.
     */
    @Query("SELECT uri FROM $TEMPLATE_DOCUMENT_TABLE_NAME")
    fun getTemplateDocumentFileURIs(): Single<List<String>>

    @Query("DELETE FROM $TEMPLATE_DOCUMENT_TABLE_NAME WHERE templateId = :templateId")
    fun deleteTemplateDocuments(templateId: String)
}
