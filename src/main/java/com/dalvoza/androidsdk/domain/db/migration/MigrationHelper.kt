/*
 * Upgrades the local database from schema 13 to schema 17 through a single call to migrate_13_17.
 * It adds a nullable roleName column to the recipient table and rebuilds envelopeTab, copying its
 * rows through a temporary table. It then drops templateTab and templateTabListItem and recreates
 * both empty. The create helpers use CREATE ... IF NOT EXISTS, so each one is preceded by a drop
 * for the new schema to take effect. All steps share one database handle and run in the order
 * migrate_13_17 calls them, and an exception ends the sequence.
 */
package com.dalvoza.androidsdk.domain.db.migration

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalvoza.androidsdk.core.util.DSMLog

/**
 * Contains the migration path from database version 13 to version 17.
 */
class MigrationHelper {

    companion object {
        /**
         * Log tag passed to every DSMLog.e call in this object.
         */
        const val TAG = "MigrationHelper"

        /**
         * Database migration from version 13 to version 17.
         */
        fun migrate_13_17(database: SupportSQLiteDatabase) {
            // The steps run in order and stop at the first exception that reaches this block.
            // Failures are logged and rethrown, so the caller does not see the migration as
            // finished when later steps never ran.
            try {
                // SQLite gives existing rows NULL for the new column because no default is set.
                // Running this on a table that already has roleName raises SQLiteException, which
                // stops the migration through the catch below.
                database.execSQL(
                    "ALTER TABLE ${MigrationConstants.ENVELOPE_RECIPIENT_TABLE_NAME}  " +
                            "ADD COLUMN roleName TEXT"
                )

                // migrate envelope tab table
                migrateEnvelopeTabTable(database)

                // migrate template tab table
                database.execSQL("DROP TABLE IF EXISTS `templateTab`")
                // templateTab rows are not copied. The table was just dropped, so this builds it
                // empty with the version 17 columns, including maxLength and scaleValue, and its
                // four indices.
                createTemplateTabTable(database)
                // templateTabListItem is cleared the same way: its rows are dropped, not migrated.
                dropAndCreateTemplateTabListTable(database)

            } catch (exception: SQLiteException) {
                DSMLog.e(TAG, "SQLiteException in migrate from database version 13 to version 17 ${exception.message}")
                throw exception
            } catch (exception: Exception) {
                // migrateEnvelopeTabTable catches only SQLiteException, so any other exception it
                // throws reaches this branch, where it is logged with its own message and
                // rethrown.
                DSMLog.e(TAG, "Failed to migrate database version 13 to version 17 ${exception.message}")
                throw exception
            }
        }

        /**
         * Rebuilds envelopeTab with the version 17 schema and copies every existing row into it.
         * It fills maxLength and scaleValue, which the old rows lack. An SQLiteException here is
         * logged and rethrown, so migrate_13_17 stops before the template steps.
         */
        private fun migrateEnvelopeTabTable(database: SupportSQLiteDatabase) {
            try {
                // Rows are read from a copy, as the cursor may run its query again after the drop.
                database.execSQL("CREATE TEMP TABLE `envelopeTab_old` AS SELECT * FROM `envelopeTab`")
                val cursor = database.query("SELECT * FROM envelopeTab_old")
                // use closes the cursor on both normal exit and exception, before the temporary
                // copy is dropped below.
                cursor.use {
                    // An empty old table still gets the drop and rebuild, so envelopeTab ends with
                    // the version 17 schema even when there is nothing to copy; only the copy loop
                    // is skipped.
                    if (!it.moveToFirst()) {
                        database.execSQL("DROP TABLE IF EXISTS `envelopeTab`")
                        createEnvelopeTabTable(database)
                    } else {
                        database.execSQL("DROP TABLE IF EXISTS `envelopeTab`")
                        createEnvelopeTabTable(database)

                        // The loop handles the row already selected by moveToFirst, then advances
                        // until moveToNext returns false, so each old row is visited once.
                        do {
                            // A fresh ContentValues per row, so no value from the previous row
                            // carries over into the next insert.
                            val contentValue = ContentValues()
                            // Each row keeps its old id. The new table was just created, so
                            // AUTOINCREMENT counts on from the largest id inserted. For example,
                            // old ids 3 and 7 are kept and the next new row gets 8.
                            contentValue.put("id", it.getInt(it.getColumnIndex("id")))
                            contentValue.put("documentId", it.getLong(it.getColumnIndex("documentId")))
                            contentValue.put("recipientId", it.getLong(it.getColumnIndex("recipientId")))
                            contentValue.put("envelopeId", it.getString(it.getColumnIndex("envelopeId")))
                            contentValue.put("xPosition", it.getInt(it.getColumnIndex("xPosition")))
                            contentValue.put("yPosition", it.getInt(it.getColumnIndex("yPosition")))
                            // The nullable numeric columns (height, width, pageNumber, optional,
                            // locked, stampType) go through getFloatOrNull and getIntOrNull. The
                            // NOT NULL numeric columns use the plain cursor getters.
                            contentValue.put("height", it.getFloatOrNull("height"))
                            contentValue.put("width", it.getFloatOrNull("width"))
                            contentValue.put("type", it.getInt(it.getColumnIndex("type")))
                            contentValue.put("tabIdUuid", it.getString(it.getColumnIndex("tabIdUuid")))
                            contentValue.put("tabLabel", it.getString(it.getColumnIndex("tabLabel")))
                            contentValue.put("pageNumber", it.getIntOrNull("pageNumber"))
                            contentValue.put("name", it.getString(it.getColumnIndex("name")))
                            contentValue.put("optional", it.getIntOrNull("optional"))
                            contentValue.put("groupName", it.getString(it.getColumnIndex("groupName")))
                            contentValue.put("value", it.getString(it.getColumnIndex("value")))
                            contentValue.put("locked", it.getIntOrNull("locked"))
                            contentValue.put(
                                "validationPattern",
                                it.getString(it.getColumnIndex("validationPattern"))
                            )
                            contentValue.put(
                                "validationMessage",
                                it.getString(it.getColumnIndex("validationMessage"))
                            )
                            contentValue.put("stampType", it.getIntOrNull("stampType"))
                            // Every copied row gets the same fixed values, maxLength 0 and
                            // scaleValue 1.0, whatever its type or position.
                            contentValue.put("maxLength", 0)
                            contentValue.put("scaleValue", 1.0f)
                            // Rows go into the rebuilt envelopeTab. Each copied row must fill its
                            // NOT NULL columns: documentId, recipientId, envelopeId, xPosition,
                            // yPosition, type and tabIdUuid.
                            database.insert(
                                "envelopeTab",
                                SQLiteDatabase.CONFLICT_NONE,
                                contentValue
                            )
                        } while (it.moveToNext())
                    }
                }
                // Reached after use has closed the cursor. A TEMP table belongs to the connection,
                // so a copy left behind when an exception skips this drop is not written to the
                // database file.
                database.execSQL("DROP TABLE IF EXISTS `envelopeTab_old`")
            } catch (exception: SQLiteException) {
                DSMLog.e(TAG, "SQLiteException in migrate from database version 13 to version 17 ${exception.message}")
                throw exception
            }
        }

        private fun migrateTemplateTabTable(database: SupportSQLiteDatabase) {
            try {
                val cursor = database.query("SELECT * FROM templateTab")
                cursor.use {
                    if (!it.moveToFirst()) {
                        database.execSQL("DROP TABLE IF EXISTS `templateTab`")

                        createTemplateTabTable(database)
                    } else {
                        database.execSQL("DROP TABLE IF EXISTS `templateTab`")

                        createTemplateTabTable(database)

                        do {
                            val contentValue = ContentValues()
                            contentValue.put("id", it.getInt(it.getColumnIndex("id")))
                            contentValue.put("documentId", it.getLong(it.getColumnIndex("documentId")))
                            contentValue.put("recipientId", it.getLong(it.getColumnIndex("recipientId")))
                            contentValue.put("templateId", it.getString(it.getColumnIndex("templateId")))
                            contentValue.put("xPosition", it.getInt(it.getColumnIndex("xPosition")))
                            contentValue.put("yPosition", it.getInt(it.getColumnIndex("yPosition")))
                            contentValue.put("height", it.getFloat(it.getColumnIndex("height")))
                            contentValue.put("width", it.getFloat(it.getColumnIndex("width")))
                            contentValue.put("type", it.getInt(it.getColumnIndex("type")))
                            contentValue.put("tabIdUuid", it.getString(it.getColumnIndex("tabIdUuid")))
                            contentValue.put("tabLabel", it.getString(it.getColumnIndex("tabLabel")))
                            contentValue.put("pageNumber", it.getInt(it.getColumnIndex("pageNumber")))
                            contentValue.put("name", it.getString(it.getColumnIndex("name")))
                            contentValue.put("optional", it.getInt(it.getColumnIndex("optional")))
                            contentValue.put("groupName", it.getString(it.getColumnIndex("groupName")))
                            contentValue.put("locked", it.getInt(it.getColumnIndex("locked")))
                            contentValue.put("validationPattern", it.getString(it.getColumnIndex("validationPattern")))
                            contentValue.put("validationMessage", it.getString(it.getColumnIndex("validationMessage")))
                            contentValue.put("value", it.getString(it.getColumnIndex("value")))
                            contentValue.put("stampType", it.getInt(it.getColumnIndex("stampType")))
                            contentValue.put("maxLength", 0)
                            contentValue.put("scaleValue", 1.0f)
                            database.insert(
                                "templateTab",
                                SQLiteDatabase.CONFLICT_NONE,
                                contentValue
                            )
                        } while (it.moveToNext())
                    }
                }
            } catch (exception: SQLiteException) {
                DSMLog.e(TAG, "SQLiteException in migrate from database version 13 to version 17 ${exception.message}")
            }
        }

        /**
         * CREATE TABLE IF NOT EXISTS leaves an existing templateTab untouched, so callers drop the
         * table first. When SQLite foreign key enforcement is on, the foreign key means deleting a
         * template row also removes its tabs.
         */
        private fun createTemplateTabTable(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `templateTab` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`documentId` INTEGER NOT NULL, " +
                        "`recipientId` INTEGER NOT NULL, " +
                        "`templateId` TEXT NOT NULL, " +
                        "`xPosition` INTEGER NOT NULL, " +
                        "`yPosition` INTEGER NOT NULL, " +
                        "`height` REAL, " +
                        "`width` REAL, " +
                        "`type` INTEGER NOT NULL, " +
                        "`tabIdUuid` TEXT NOT NULL, " +
                        "`tabLabel` TEXT, " +
                        "`pageNumber` INTEGER, " +
                        "`name` TEXT, " +
                        "`optional` INTEGER, " +
                        "`groupName` TEXT, " +
                        "`locked` INTEGER, " +
                        "`validationPattern` TEXT, " +
                        "`validationMessage` TEXT, " +
                        "`value` TEXT, " +
                        "`stampType` INTEGER, " +
                        "`maxLength` INTEGER, " +
                        "`scaleValue` REAL, " +
                        "FOREIGN KEY(`templateId`) " +
                        "REFERENCES `template`(`templateId`) ON UPDATE NO ACTION ON DELETE CASCADE )"
            )

            // Tabs are unique per template, recipient and tab UUID. For example, a second row with
            // templateId T, recipientId 2 and tabIdUuid U is rejected while the first one exists.
            database.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_templateTab_templateId_recipientId_tabIdUuid` " +
                        "ON `templateTab` (`templateId`, `recipientId`, `tabIdUuid`)"
            )

            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_templateTab_documentId` " +
                        "ON `templateTab` (`documentId`)"
            )

            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_templateTab_recipientId` " +
                        "ON `templateTab` (`recipientId`)"
            )

            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_templateTab_templateId` " +
                        "ON `templateTab` (`templateId`)"
            )
        }

        /**
         * Same columns as templateTab but tied to envelope through envelopeId. Unlike templateTab
         * it gets no unique index, so several rows may repeat the same envelopeId, recipientId and
         * tabIdUuid.
         */
        private fun createEnvelopeTabTable(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `envelopeTab` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`documentId` INTEGER NOT NULL, " +
                        "`recipientId` INTEGER NOT NULL, " +
                        "`envelopeId` TEXT NOT NULL, " +
                        "`xPosition` INTEGER NOT NULL, " +
                        "`yPosition` INTEGER NOT NULL, " +
                        "`height` REAL, " +
                        "`width` REAL, " +
                        "`type` INTEGER NOT NULL, " +
                        "`tabIdUuid` TEXT NOT NULL, " +
                        "`tabLabel` TEXT, " +
                        "`pageNumber` INTEGER, " +
                        "`name` TEXT, " +
                        "`optional` INTEGER, " +
                        "`groupName` TEXT, " +
                        "`value` TEXT, " +
                        "`locked` INTEGER, " +
                        "`validationPattern` TEXT, " +
                        "`validationMessage` TEXT, " +
                        "`stampType` INTEGER, " +
                        "`maxLength` INTEGER, " +
                        "`scaleValue` REAL, " +
                        "FOREIGN KEY(`envelopeId`) " +
                        "REFERENCES `envelope`(`envelopeId`) ON UPDATE NO ACTION ON DELETE CASCADE )"
            )

            database.execSQL(
                "CREATE INDEX IF NOT EXISTS " +
                        "`index_envelopeTab_documentId` ON " +
                        "`envelopeTab` (`documentId`)"
            )

            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_envelopeTab_recipientId` " +
                        "ON `envelopeTab` (`recipientId`)"
            )

            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_envelopeTab_envelopeId` " +
                        "ON `envelopeTab` (`envelopeId`)"
            )
        }

        /**
         * The table is dropped first, so existing list items are removed rather than kept. The
         * recreated table has no foreign key, so its templateId is not checked against template.
         */
        private fun dropAndCreateTemplateTabListTable(database: SupportSQLiteDatabase) {
            database.execSQL("DROP TABLE IF EXISTS `templateTabListItem`")

            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `templateTabListItem` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`templateId` TEXT NOT NULL, " +
                        "`tabIdUuid` TEXT NOT NULL, " +
                        "`text` TEXT NOT NULL, " +
                        "`value` TEXT NOT NULL, " +
                        "`selected` INTEGER NOT NULL)"
            )

            // One tab of a template cannot hold two items with the same text. A repeat of
            // templateId, tabIdUuid and text is rejected, while the same text in another tab is
            // allowed.
            database.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_templateTabListItem_templateId_tabIdUuid_text` " +
                        "ON `templateTabListItem` (`templateId`, `tabIdUuid`, `text`)"
            )

            database.execSQL(
                "CREATE INDEX IF NOT EXISTS " +
                        "`index_templateTabListItem_templateId` " +
                        "ON `templateTabListItem` (`templateId`)"
            )

            database.execSQL(
                "CREATE INDEX IF NOT EXISTS " +
                        "`index_templateTabListItem_tabIdUuid` " +
                        "ON `templateTabListItem` (`tabIdUuid`)"
            )
        }
    }
}
