package com.dalvoza.androidsdk.domain.db.migration

import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalvoza.androidsdk.core.util.DSMLog

/**
 * Moves the database from version 28 to 29 by adding the same five nullable columns to both tab
 * tables.
 */
internal class MigrationHelper_28_29 {
    companion object {
        private val TAG = MigrationHelper_28_29::class.java.simpleName

        /**
         * Migrates the database from version 28 to version 29.
         *
         * @param database The target database.
         */
        fun migrate_28_29(database: SupportSQLiteDatabase) {
            try {
                // Statements run in order and stop at the first failure, which is logged and
                // rethrown so that the upgrade fails instead of leaving columns missing. Existing rows
                // read null in each new column.
                database.execSQL("ALTER TABLE `envelopeTab` ADD COLUMN `groupLabel` TEXT")
                database.execSQL("ALTER TABLE `envelopeTab` ADD COLUMN `minimumRequired` INTEGER")
                database.execSQL("ALTER TABLE `envelopeTab` ADD COLUMN `maximumAllowed` INTEGER")
                database.execSQL("ALTER TABLE `envelopeTab` ADD COLUMN `groupRule` TEXT")
                database.execSQL("ALTER TABLE `envelopeTab` ADD COLUMN `tabGroupLabel` TEXT")

                database.execSQL("ALTER TABLE `templateTab` ADD COLUMN `groupLabel` TEXT")
                database.execSQL("ALTER TABLE `templateTab` ADD COLUMN `minimumRequired` INTEGER")
                database.execSQL("ALTER TABLE `templateTab` ADD COLUMN `maximumAllowed` INTEGER")
                database.execSQL("ALTER TABLE `templateTab` ADD COLUMN `groupRule` TEXT")
                database.execSQL("ALTER TABLE `templateTab` ADD COLUMN `tabGroupLabel` TEXT")
            } catch (cause: SQLiteException) {
                DSMLog.e(
                    TAG,
                    "SQLiteException in migrate from database version 28 to version 29 " + cause.message
                )
                throw cause
            } catch (cause: Exception) {
                DSMLog.e(
                    TAG,
                    "Failed to migrate database version 28 to version 29 " + cause.message
                )
                throw cause
            }
        }
    }
}
