/*
 * Creates eight unique composite indexes on the envelope and template child tables. Each index is
 * keyed by the parent id plus the child's own id, or by tab id and text for list items. Every
 * failure is logged and then rethrown, so a failed step reaches the caller instead of being
 * hidden.
 */
package com.dalvoza.androidsdk.domain.db.migration

import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalvoza.androidsdk.core.util.DSMLog

class MigrationHelper_20_21 {

    companion object {
        private val TAG: String = "MigrationHelper_20_21"
        fun migrate_20_21(database: SupportSQLiteDatabase) {
            // IF NOT EXISTS lets a rerun skip indexes that are already built. Creating a unique
            // index still fails in SQLite when existing rows share a key, for example two
            // envelopeRecipient rows with the same envelopeId and recipientId, and the statements
            // after that one are not run.
            try {
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_envelopeRecipient_envelopeId_recipientId` ON `envelopeRecipient` (`envelopeId`, `recipientId`)")
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_envelopeTab_envelopeId_recipientId_tabIdUuid` ON `envelopeTab` (`envelopeId`, `recipientId`, `tabIdUuid`)")
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_envelopeDocument_envelopeId_documentId` ON `envelopeDocument` (`envelopeId`, `documentId`)")
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_envelopeCustomFields_envelopeId_fieldId` ON `envelopeCustomFields` (`envelopeId`, `fieldId`)")
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_envelopeTabListItem_envelopeId_tabIdUuid_text` ON `envelopeTabListItem` (`envelopeId`, `tabIdUuid`, `text`)")
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_templateRecipient_templateId_recipientId` ON `templateRecipient` (`templateId`, `recipientId`)")
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_templateDocument_templateId_documentId` ON `templateDocument` (`templateId`, `documentId`)")
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_templateCustomFields_templateId_fieldId` ON `templateCustomFields` (`templateId`, `fieldId`)")

            } catch (e: SQLiteException) {
                DSMLog.e(TAG,"SQLiteException in migrate from database version 20 to version 21 " + e.message)
                throw e
            } catch (e: Exception) {
                DSMLog.e(TAG, "Failed to migrate database version 20 to version 21 " + e.message)
                throw e
            }
        }
    }

}
