/*
 * Persists templates keyed by templateId together with a download status. Templates can be fetched
 * by id, listed by status, and have just their status changed without rewriting the row.
 */
package com.dalvoza.androidsdk.domain.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dalvoza.androidsdk.domain.db.migration.MigrationConstants.Companion.TEMPLATE_TABLE_NAME
import com.dalvoza.androidsdk.domain.db.models.DbTemplate
import com.dalvoza.androidsdk.util.DownloadStatus
import io.reactivex.Single

@Dao
interface TemplateDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTemplate(template: DbTemplate)

    /**
     * Because the result is one object, the Single fails with EmptyResultSetException when no
     * template matches.
     */
    @Query("SELECT * FROM $TEMPLATE_TABLE_NAME WHERE templateId = :id")
    fun getTemplateById(id: String): Single<DbTemplate>

    @Query("DELETE FROM $TEMPLATE_TABLE_NAME WHERE templateId = :templateId")
    fun deleteTemplate(templateId: String)

    /**
     * Uses exact equality on the status column and returns an empty list when none match.
     */
    @Query("SELECT * FROM $TEMPLATE_TABLE_NAME WHERE downloadStatus = :downloadStatus")
    fun getTemplatesByDownloadStatus(downloadStatus: DownloadStatus): Single<List<DbTemplate>>

    /**
     * Touches only the downloadStatus column; an unknown id silently updates zero rows.
     */
    @Query("UPDATE $TEMPLATE_TABLE_NAME SET downloadStatus = :downloadStatus WHERE templateId = :templateId")
    fun updateTemplateWithDowloadStatus(templateId: String, downloadStatus: DownloadStatus)
}
