package com.dalvoza.androidsdk.domain.db.migration

import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalvoza.androidsdk.core.util.DSMLog

/**
 * Moves the database from version 29 to 30 by adding a nullable tooltip column to both tab tables.
 */
internal class MigrationHelper_29_30 {
    companion object {
        private val TAG = MigrationHelper_29_30::class.java.simpleName

        /**
         * Migrates the database from version 29 to version 30.
         *
         * @param database The target database.
         */
        fun migrate_29_30(database: SupportSQLiteDatabase) {
            try {
                // Existing rows read null for tooltip. A failure here is logged and rethrown so the
                // upgrade does not complete.
                database.execSQL("ALTER TABLE `envelopeTab` ADD COLUMN `tooltip` TEXT")
                database.execSQL("ALTER TABLE `templateTab` ADD COLUMN `tooltip` TEXT")
            } catch (cause: SQLiteException) {
                DSMLog.e(
                    TAG,
                    "SQLiteException in migrate from database version 29 to version 30 " + cause.message
                )
                throw cause
            } catch (cause: Exception) {
                DSMLog.e(
                    TAG,
                    "Failed to migrate database version 29 to version 30 " + cause.message
                )
                throw cause
            }
        }
    }
}
