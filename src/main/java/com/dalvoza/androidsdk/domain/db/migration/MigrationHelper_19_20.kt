/*
 * Adds four nullable font columns (disableAutoSize, font, fontColor, fontSize) to both envelopeTab
 * and templateTab, running eight ALTER TABLE statements in order. No default is given, so existing
 * rows read NULL in them. Any exception is logged and swallowed, so the method returns normally
 * even when the upgrade stops partway.
 */
package com.dalvoza.androidsdk.domain.db.migration

import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalvoza.androidsdk.core.util.DSMLog

class MigrationHelper_19_20 {

    companion object {
        private val TAG: String = "MigrationHelper_19_20"
        fun migrate_19_20(database: SupportSQLiteDatabase) {
            // Statements run one by one, so if one throws, for example with a duplicate column
            // name because that column already exists, the statements after it are skipped.
            try {
                database.execSQL("ALTER TABLE `envelopeTab` ADD COLUMN `disableAutoSize` INTEGER")
                database.execSQL("ALTER TABLE `envelopeTab` ADD COLUMN `font` TEXT")
                database.execSQL("ALTER TABLE `envelopeTab` ADD COLUMN `fontColor` TEXT")
                database.execSQL("ALTER TABLE `envelopeTab` ADD COLUMN `fontSize` TEXT")
                database.execSQL("ALTER TABLE `templateTab` ADD COLUMN `disableAutoSize` INTEGER")
                database.execSQL("ALTER TABLE `templateTab` ADD COLUMN `font` TEXT")
                database.execSQL("ALTER TABLE `templateTab` ADD COLUMN `fontColor` TEXT")
                database.execSQL("ALTER TABLE `templateTab` ADD COLUMN `fontSize` TEXT")

            } catch (e: SQLiteException) {
                DSMLog.e(TAG,"SQLiteException in migrate from database version 19 to version 20 " + e.message)
            } catch (e: Exception) {
                DSMLog.e(TAG, "Failed to migrate database version 19 to version 20 " + e.message)
            }
        }
    }

}
