package com.dalvoza.androidsdk.domain.db.migration

import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalvoza.androidsdk.core.util.DSMLog

/**
 * Moves the database from version 30 to 31 by adding signInEachLocation to both recipient tables,
 * not the tab tables.
 */
internal class MigrationHelper_30_31 {
    companion object {
        private val TAG = MigrationHelper_30_31::class.java.simpleName

        /**
         * Migrates the database from version 30 to version 31.
         *
         * @param database The target database.
         */
        fun migrate_30_31(database: SupportSQLiteDatabase) {
            try {
                // Existing recipient rows read null. A failure here is logged and
                // rethrown so the upgrade does not complete half-migrated.
                database.execSQL("ALTER TABLE `envelopeRecipient` ADD COLUMN `signInEachLocation` INTEGER")
                database.execSQL("ALTER TABLE `templateRecipient` ADD COLUMN `signInEachLocation` INTEGER")
            } catch (cause: SQLiteException) {
                DSMLog.e(
                    TAG,
                    "SQLiteException in migrate from database version 30 to version 31 " + cause.message
                )
                throw cause
            } catch (cause: Exception) {
                DSMLog.e(
                    TAG,
                    "Failed to migrate database version 30 to version 31 " + cause.message
                )
                throw cause
            }
        }
    }
}
