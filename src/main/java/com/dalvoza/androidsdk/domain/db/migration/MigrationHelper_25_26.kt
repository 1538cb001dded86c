/*
 * Adds a nullable TEXT brandId column to envelope first and then to template, and existing rows
 * hold NULL in it.
 */
package com.dalvoza.androidsdk.domain.db.migration

import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalvoza.androidsdk.core.util.DSMLog

class MigrationHelper_25_26 {

    companion object {
        private val TAG: String = "MigrationHelper_25_26"
        fun migrate_25_26(database: SupportSQLiteDatabase) {
            try {
                database.execSQL("ALTER TABLE `envelope` ADD COLUMN `brandId` TEXT")
                database.execSQL("ALTER TABLE `template` ADD COLUMN `brandId` TEXT")
            } catch (e: SQLiteException) {
                DSMLog.e(TAG,"SQLiteException in migrate from database version 25 to version 26 " + e.message)
            } catch (e: Exception) {
                DSMLog.e(TAG, "Failed to migrate database version 25 to version 26 " + e.message)
            }
        }
    }

}
