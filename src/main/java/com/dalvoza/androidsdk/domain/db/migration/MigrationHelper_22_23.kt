/*
 * Adds three nullable TEXT columns (emailBody, emailSubject, emailSupportedLanguage) to
 * envelopeRecipient and then templateRecipient, running six ALTER TABLE statements in order.
 * Errors are logged and not rethrown.
 */
package com.dalvoza.androidsdk.domain.db.migration

import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalvoza.androidsdk.core.util.DSMLog

class MigrationHelper_22_23 {

    companion object {
        private val TAG: String = "MigrationHelper_22_23"
        fun migrate_22_23(database: SupportSQLiteDatabase) {
            // If an envelopeRecipient column already exists, the SQLiteException skips every
            // templateRecipient statement below. That table may then lack the new columns while
            // the method still returns normally.
            try {
                database.execSQL("ALTER TABLE `envelopeRecipient` ADD COLUMN `emailBody` TEXT")
                database.execSQL("ALTER TABLE `envelopeRecipient` ADD COLUMN `emailSubject` TEXT")
                database.execSQL("ALTER TABLE `envelopeRecipient` ADD COLUMN `emailSupportedLanguage` TEXT")
                database.execSQL("ALTER TABLE `templateRecipient` ADD COLUMN `emailBody` TEXT")
                database.execSQL("ALTER TABLE `templateRecipient` ADD COLUMN `emailSubject` TEXT")
                database.execSQL("ALTER TABLE `templateRecipient` ADD COLUMN `emailSupportedLanguage` TEXT")

            } catch (e: SQLiteException) {
                DSMLog.e(TAG,"SQLiteException in migrate from database version 22 to version 23 " + e.message)
            } catch (e: Exception) {
                DSMLog.e(TAG, "Failed to migrate database version 22 to version 23 " + e.message)
            }
        }
    }

}
