/*
 * Upgrades the database from version 18 to 19 by adding two nullable columns, which existing rows
 * read as NULL. Exceptions are logged and not rethrown, so migrate_18_19 returns normally either
 * way.
 */
package com.dalvoza.androidsdk.domain.db.migration

import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalvoza.androidsdk.core.util.DSMLog

/**
 * This class contains the migration path to the 19th version of the database.
 */
class MigrationHelper_18_19 {

    companion object {
        private const val TAG = "MigrationHelper_18_19"


        /**
         * Database migration from version 18 to version 19.
         */

        fun migrate_18_19(database: SupportSQLiteDatabase) {
            try {
                database.execSQL("ALTER TABLE `envelopeRecipient` ADD COLUMN `recipientSignatureProvider` TEXT")
                // Runs only when the first ALTER succeeded; an exception there skips this column.
                database.execSQL("ALTER TABLE `envelopeTab` ADD COLUMN `paymentsAvailable` INTEGER")
            } catch (exception: SQLiteException) {
                DSMLog.e(TAG, "SQLiteException in migrate from database version 18 to version 19 ${exception.message}")
            } catch (exception: Exception) {
                DSMLog.e(TAG, "Failed to migrate database version 18 to version 19 ${exception.message}")
            }
        }
    }

}
