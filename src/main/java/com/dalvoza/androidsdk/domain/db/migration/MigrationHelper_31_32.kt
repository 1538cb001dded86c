/*
 * Adds nullable TEXT columns conditionalParentLabel and conditionalParentValue to both envelopeTab
 * and templateTab, taking the schema from version 31 to 32. Any failure is logged with its message
 * and rethrown.
 */
package com.dalvoza.androidsdk.domain.db.migration

import android.database.sqlite.SQLiteException

import androidx.sqlite.db.SupportSQLiteDatabase

import com.dalvoza.androidsdk.core.util.DSMLog

class MigrationHelper_31_32 {
    companion object {
        private const val TAG = "MigrationHelper_31_32"

        /**
         * Expects a database still at version 31. Running it twice fails, because SQLite rejects
         * ADD COLUMN for a column name that already exists.
         */
        fun migrate_31_32(database: SupportSQLiteDatabase) {
            // Statements run in order. If one fails, later ones are skipped and the exception is
            // rethrown to the caller.
            try {
                // The new columns have no default, so existing rows read NULL in them.
                database.execSQL("ALTER TABLE `envelopeTab` ADD COLUMN `conditionalParentLabel` TEXT")
                database.execSQL("ALTER TABLE `envelopeTab` ADD COLUMN `conditionalParentValue` TEXT")

                database.execSQL("ALTER TABLE `templateTab` ADD COLUMN `conditionalParentLabel` TEXT")
                database.execSQL("ALTER TABLE `templateTab` ADD COLUMN `conditionalParentValue` TEXT")
            } catch (e: SQLiteException) {
                DSMLog.e(
                    TAG,
                    "SQLiteException in migrate from database version 31 to version 32 ${e.message}"
                )
                throw e
            } catch (e: Exception) {
                DSMLog.e(
                    TAG,
                    "Failed to migrate database version 31 to version 32 ${e.message}"
                )
                throw e
            }
        }
    }
}
