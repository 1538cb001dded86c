package com.dalvoza.androidsdk.domain.db.migration

import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalvoza.androidsdk.core.util.DSMLog

/**
 * Moves the database from version 27 to 28 by adding anchorCaseSensitive to both tab tables.
 */
internal class MigrationHelper_27_28 {
    companion object {
        private val TAG = MigrationHelper_27_28::class.java.simpleName


        /**
         * Migrates the database from version 27 to version 28.
         *
         * @param database The target database.
         */
        fun migrate_27_28(database: SupportSQLiteDatabase) {
            try {
                // The column is nullable with no default, so existing rows read null. If this
                // statement throws, for example on a duplicate column, the templateTab change
                // below still runs.
                database.execSQL("ALTER TABLE `envelopeTab` ADD COLUMN `anchorCaseSensitive` INTEGER")
            } catch (cause: Exception) {
                DSMLog.e(
                    TAG,
                    "Failed to migrate database version 27 to version 28 " + cause.message
                )
            }
            try {
                database.execSQL("ALTER TABLE `templateTab` ADD COLUMN `anchorCaseSensitive` INTEGER")
            } catch (cause: SQLiteException) {
                DSMLog.e(
                    TAG,
                    "SQLiteException in migrate from database version 27 to version 28 " + cause.message
                )
            } catch (cause: Exception) {
                DSMLog.e(
                    TAG,
                    "Failed to migrate database version 27 to version 28 " + cause.message
                )
            }
        }
    }
}
