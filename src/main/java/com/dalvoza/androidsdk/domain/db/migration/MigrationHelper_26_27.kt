/*
 * Upgrades the database from schema 26 to 27 by rebuilding the envelopeTab and templateTab tables
 * so that documentId and recipientId are stored as text. The public migrate_26_27 runs the two
 * table steps in order. Each step copies its table into a temporary table, drops the real table,
 * recreates it with its indexes through a matching create function, reinserts every copied row and
 * then drops the copy. Every SQLite error is logged and rethrown, so the caller sees the failure.
 */
package com.dalvoza.androidsdk.domain.db.migration

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.content.ContentValues
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalvoza.androidsdk.core.util.DSMLog

/**
 * Holds no instance state; the entry point and its helpers live in the companion object, so
 * callers use MigrationHelper_26_27.migrate_26_27 without creating an instance.
 */
internal class MigrationHelper_26_27 {
    companion object {
        /**
         * Log tag taken from the class's simple name and shared by every error message in this
         * migration.
         */
        private val TAG = MigrationHelper_26_27::class.java.simpleName

        /**
         * Migrates the database from version 26 to version 27.
         *
         * @param database The target database.
         */
        fun migrate_26_27(database: SupportSQLiteDatabase) {
            // The envelope table is handled before the template table. An exception in either
            // step is logged and rethrown, which skips what is left.
            try {
                migrateEnvelopeTabTable(database)
                migrateTemplateTabTable(database)
            } catch (cause: SQLiteException) {
                // Errors are logged and rethrown, so the caller sees the migration fail when the
                // tables were not rebuilt.
                DSMLog.e(
                    TAG,
                    "SQLiteException in migrate from database version 26 to version 27 " + cause.message
                )
                // A SQLiteException from either step has already been logged inside that step, so
                // it appears twice in the log before the same exception object is rethrown.
                throw cause
            } catch (cause: Exception) {
                // Catches what the steps let through untouched, since they only catch
                // SQLiteException; for example, an exception of another type thrown while reading
                // cursor values lands here.
                DSMLog.e(
                    TAG,
                    "Failed to migrate database version 26 to version 27 " + cause.message
                )
                throw cause
            }
        }

        // Recreates the envelope tab table and copies the existing rows, storing document and recipient ids as text.
        private fun migrateEnvelopeTabTable(database: SupportSQLiteDatabase) {
            // The temp copy, the rebuild and the final drop share one try, so a SQLiteException at
            // any statement skips all later statements of this function.
            try {
                // All rows are read from a temporary copy of the old table through this cursor.
                // `use` closes it when the block ends, even when an insert throws.
                database.execSQL("CREATE TEMP TABLE `envelopeTab_old` AS SELECT * FROM `envelopeTab`")
                database.query("SELECT * FROM envelopeTab_old").use { cursor ->
                    if (cursor.moveToFirst()) {
                        // Dropping here is possible because the cursor reads envelopeTab_old, a
                        // separate table, so the rows still to be read survive the drop. The drop
                        // must come before createEnvelopeTabTable, whose IF NOT EXISTS would
                        // otherwise keep the old table as it is.
                        database.execSQL("DROP TABLE IF EXISTS `envelopeTab`")
                        createEnvelopeTabTable(database)

                        // A do-while is needed because moveToFirst already placed the cursor on
                        // the first row; a plain while on moveToNext would skip it. For three rows
                        // the body runs three times, and the third moveToNext returns false.
                        do {
                            // A new ContentValues per row keeps values from one row out of the
                            // next.
                            val contentValues = ContentValues()
                            // The old id is written explicitly, so the AUTOINCREMENT key does not
                            // renumber rows; a row with id 15 is reinserted as id 15.
                            contentValues.put(
                                "id",
                                cursor.getInt(cursor.getColumnIndex("id"))
                            )
                            // Read as a long and turned into its decimal text for the TEXT NOT
                            // NULL column; a stored 42 is inserted as the string "42".
                            contentValues.put(
                                "documentId",
                                cursor.getLong(cursor.getColumnIndex("documentId"))
                                    .toString()
                            )
                            // Same conversion as documentId. recipientId is part of the unique
                            // index, so after this step the index compares text such as "3" rather
                            // than the number 3.
                            contentValues.put(
                                "recipientId",
                                cursor.getLong(cursor.getColumnIndex("recipientId"))
                                    .toString()
                            )
                            // envelopeId is copied as text unchanged; the new table requires it to
                            // be non-null and ties it to envelope.envelopeId through the foreign
                            // key.
                            contentValues.put(
                                "envelopeId",
                                cursor.getString(cursor.getColumnIndex("envelopeId"))
                            )
                            contentValues.put(
                                "xPosition",
                                cursor.getInt(cursor.getColumnIndex("xPosition"))
                            )
                            contentValues.put(
                                "yPosition",
                                cursor.getInt(cursor.getColumnIndex("yPosition"))
                            )
                            // The nullable number columns are read with getFloatOrNull or
                            // getIntOrNull, which take the column name directly, unlike the other
                            // reads, which look up the index with getColumnIndex first.
                            contentValues.put(
                                "height",
                                cursor.getFloatOrNull("height")
                            )
                            contentValues.put(
                                "width",
                                cursor.getFloatOrNull("width")
                            )
                            contentValues.put(
                                "type",
                                cursor.getInt(cursor.getColumnIndex("type"))
                            )
                            // tabIdUuid completes the unique key (envelopeId, recipientId,
                            // tabIdUuid), so if two old rows share all three values, the second
                            // insert is rejected.
                            contentValues.put(
                                "tabIdUuid",
                                cursor.getString(cursor.getColumnIndex("tabIdUuid"))
                            )
                            contentValues.put(
                                "tabLabel",
                                cursor.getString(cursor.getColumnIndex("tabLabel"))
                            )
                            contentValues.put(
                                "pageNumber",
                                cursor.getIntOrNull("pageNumber")
                            )
                            contentValues.put(
                                "name",
                                cursor.getString(cursor.getColumnIndex("name"))
                            )
                            contentValues.put(
                                "optional",
                                cursor.getIntOrNull("optional")
                            )
                            contentValues.put(
                                "groupName",
                                cursor.getString(cursor.getColumnIndex("groupName"))
                            )
                            contentValues.put(
                                "value",
                                cursor.getString(cursor.getColumnIndex("value"))
                            )
                            contentValues.put(
                                "locked",
                                cursor.getIntOrNull("locked")
                            )
                            contentValues.put(
                                "validationPattern",
                                cursor.getString(cursor.getColumnIndex("validationPattern"))
                            )
                            contentValues.put(
                                "validationMessage",
                                cursor.getString(cursor.getColumnIndex("validationMessage"))
                            )
                            contentValues.put(
                                "DSStampType",
                                cursor.getIntOrNull("DSStampType")
                            )
                            contentValues.put(
                                "maxLength",
                                cursor.getIntOrNull("maxLength")
                            )
                            contentValues.put(
                                "scaleValue",
                                cursor.getFloatOrNull("scaleValue")
                            )
                            // paymentsAvailable is copied only in this loop; the templateTab
                            // schema has no such column.
                            contentValues.put(
                                "paymentsAvailable",
                                cursor.getIntOrNull("paymentsAvailable")
                            )
                            contentValues.put(
                                "disableAutoSize",
                                cursor.getIntOrNull("disableAutoSize")
                            )
                            contentValues.put(
                                "font",
                                cursor.getString(cursor.getColumnIndex("font"))
                            )
                            contentValues.put(
                                "fontColor",
                                cursor.getString(cursor.getColumnIndex("fontColor"))
                            )
                            contentValues.put(
                                "fontSize",
                                cursor.getString(cursor.getColumnIndex("fontSize"))
                            )
                            // With CONFLICT_NONE the insert has no conflict clause, so a row that
                            // breaks the unique index or a NOT NULL rule is rejected rather than
                            // replaced or ignored. The anchor columns are never put into
                            // contentValues, so every copied row holds null in all five of them.
                            database.insert(
                                "envelopeTab",
                                SQLiteDatabase.CONFLICT_NONE, contentValues
                            )
                        } while (cursor.moveToNext())
                    } else {

                        // An empty copy leaves nothing to reinsert, but the table is still dropped
                        // and recreated, so an empty database also ends up with the new column
                        // types and indexes.
                        database.execSQL("DROP TABLE IF EXISTS `envelopeTab`")
                        createEnvelopeTabTable(database)
                    }
                }
                // Runs after use has closed the cursor, so no read on the copy is still open when
                // it is dropped; both branches reach it.
                database.execSQL("DROP TABLE IF EXISTS `envelopeTab_old`")
            } catch (cause: SQLiteException) {
                // Logged and rethrown, so migrate_26_27 stops and the migration fails after
                // this error.
                DSMLog.e(
                    TAG,
                    "SQLiteException in migrate from database version 26 to version 27 " + cause.message
                )
                throw cause
            }
        }

        /**
         * Creates envelopeTab in its version 27 shape and then its four indexes. The caller drops
         * the table first, because every statement here uses IF NOT EXISTS and leaves an existing
         * table or index as it is.
         */
        private fun createEnvelopeTabTable(database: SupportSQLiteDatabase) {
            // documentId and recipientId are now TEXT NOT NULL. When SQLite foreign key
            // enforcement is on, deleting an envelope row also deletes its tabs through ON DELETE
            // CASCADE, and an insert whose envelopeId matches no envelope row fails.
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `envelopeTab` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + "`documentId` TEXT NOT NULL, "
                        + "`recipientId` TEXT NOT NULL, "
                        + "`envelopeId` TEXT NOT NULL, "
                        + "`xPosition` INTEGER, "
                        + "`yPosition` INTEGER, "
                        + "`height` REAL, "
                        + "`width` REAL, "
                        + "`type` INTEGER NOT NULL, "
                        + "`tabIdUuid` TEXT NOT NULL, "
                        + "`tabLabel` TEXT, "
                        + "`pageNumber` INTEGER, "
                        + "`name` TEXT, "
                        + "`optional` INTEGER, "
                        + "`groupName` TEXT, "
                        + "`value` TEXT, "
                        + "`locked` INTEGER, "
                        + "`validationPattern` TEXT, "
                        + "`validationMessage` TEXT, "
                        + "`DSStampType` INTEGER, "
                        + "`maxLength` INTEGER, "
                        + "`scaleValue` REAL, "
                        + "`paymentsAvailable` INTEGER, "
                        + "`disableAutoSize` INTEGER, "
                        + "`font` TEXT, "
                        + "`fontColor` TEXT, "
                        + "`fontSize` TEXT, "
                        + "`anchorString` TEXT, "
                        + "`anchorUnits` TEXT, "
                        + "`anchorXOffset` INTEGER, "
                        + "`anchorYOffset` INTEGER, "
                        + "`anchorIgnoreIfNotPresent` INTEGER, "
                        + "FOREIGN KEY(`envelopeId`) REFERENCES `envelope`(`envelopeId`) "
                        + "ON UPDATE NO ACTION ON DELETE CASCADE )"
            )

            // Dropping envelopeTab also removed its old indexes, so all four are created again
            // here. This unique one lets a tabIdUuid appear only once for each pair of envelope
            // and recipient.
            database.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_envelopeTab_envelopeId_recipientId_tabIdUuid` "
                        + "ON `envelopeTab` (`envelopeId`, `recipientId`, `tabIdUuid`)"
            )
            // Single-column lookup indexes; documentId and recipientId are now indexed on their
            // text values.
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_envelopeTab_documentId` ON `envelopeTab` (`documentId`)"
            )
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_envelopeTab_recipientId` ON `envelopeTab` (`recipientId`)"
            )
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_envelopeTab_envelopeId` ON `envelopeTab` (`envelopeId`)"
            )
        }

        // Recreates the template tab table and copies the existing rows, storing document and recipient ids as text.
        private fun migrateTemplateTabTable(database: SupportSQLiteDatabase) {
            // Same steps as migrateEnvelopeTabTable, applied to templateTab and keyed by
            // templateId instead of envelopeId.
            try {
                // The copy is made before templateTab is dropped and is the only source of the
                // rows reinserted below.
                database.execSQL("CREATE TEMP TABLE `templateTab_old` AS SELECT * FROM `templateTab`")
                database.query("SELECT * FROM templateTab_old").use { cursor ->
                    if (cursor.moveToFirst()) {

                        // Dropped while the cursor is open on templateTab_old, which this drop
                        // does not touch, so the remaining rows can still be read.
                        database.execSQL("DROP TABLE IF EXISTS `templateTab`")
                        createTemplateTabTable(database)

                        // As in the envelope loop, the do-while handles the row that moveToFirst
                        // already selected before advancing.
                        do {
                            val contentValues = ContentValues()
                            // Keeping the old id preserves each row's key under AUTOINCREMENT
                            // instead of letting SQLite assign new ones.
                            contentValues.put(
                                "id",
                                cursor.getInt(cursor.getColumnIndex("id"))
                            )
                            // Numeric ids become text here too, so a stored 7 is inserted as "7"
                            // into the TEXT NOT NULL column.
                            contentValues.put(
                                "documentId",
                                cursor.getLong(cursor.getColumnIndex("documentId")).toString()
                            )
                            contentValues.put(
                                "recipientId",
                                cursor.getLong(cursor.getColumnIndex("recipientId")).toString()
                            )
                            // templateId must be non-null and is tied to template.templateId by
                            // the foreign key of the new table.
                            contentValues.put(
                                "templateId",
                                cursor.getString(cursor.getColumnIndex("templateId"))
                            )
                            contentValues.put(
                                "xPosition",
                                cursor.getInt(cursor.getColumnIndex("xPosition"))
                            )
                            contentValues.put(
                                "yPosition",
                                cursor.getInt(cursor.getColumnIndex("yPosition"))
                            )
                            contentValues.put(
                                "height",
                                cursor.getFloatOrNull("height")
                            )
                            contentValues.put(
                                "width",
                                cursor.getFloatOrNull("width")
                            )
                            contentValues.put(
                                "type",
                                cursor.getInt(cursor.getColumnIndex("type"))
                            )
                            contentValues.put(
                                "tabIdUuid",
                                cursor.getString(cursor.getColumnIndex("tabIdUuid"))
                            )
                            contentValues.put(
                                "tabLabel",
                                cursor.getString(cursor.getColumnIndex("tabLabel"))
                            )
                            contentValues.put(
                                "pageNumber",
                                cursor.getIntOrNull("pageNumber")
                            )
                            contentValues.put(
                                "name",
                                cursor.getString(cursor.getColumnIndex("name"))
                            )
                            contentValues.put(
                                "optional",
                                cursor.getIntOrNull("optional")
                            )
                            contentValues.put(
                                "groupName",
                                cursor.getString(cursor.getColumnIndex("groupName"))
                            )
                            // The put order differs from the envelope loop, but ContentValues is
                            // keyed by column name, so the order does not change which column
                            // receives a value.
                            contentValues.put(
                                "locked",
                                cursor.getIntOrNull("locked")
                            )
                            contentValues.put(
                                "validationPattern",
                                cursor.getString(cursor.getColumnIndex("validationPattern"))
                            )
                            contentValues.put(
                                "validationMessage",
                                cursor.getString(cursor.getColumnIndex("validationMessage"))
                            )
                            contentValues.put(
                                "value",
                                cursor.getString(cursor.getColumnIndex("value"))
                            )
                            contentValues.put(
                                "DSStampType",
                                cursor.getIntOrNull("DSStampType")
                            )
                            contentValues.put(
                                "maxLength",
                                cursor.getIntOrNull("maxLength")
                            )
                            contentValues.put(
                                "scaleValue",
                                cursor.getFloatOrNull("scaleValue")
                            )
                            // No paymentsAvailable is copied here, because createTemplateTabTable
                            // defines no such column.
                            contentValues.put(
                                "disableAutoSize",
                                cursor.getIntOrNull("disableAutoSize")
                            )
                            contentValues.put(
                                "font",
                                cursor.getString(cursor.getColumnIndex("font"))
                            )
                            contentValues.put(
                                "fontColor",
                                cursor.getString(cursor.getColumnIndex("fontColor"))
                            )
                            contentValues.put(
                                "fontSize",
                                cursor.getString(cursor.getColumnIndex("fontSize"))
                            )

                            // Same conflict handling as the envelope insert: a duplicate
                            // (templateId, recipientId, tabIdUuid) or a null in a NOT NULL column
                            // is rejected, and the five anchor columns stay null.
                            database.insert(
                                "templateTab", SQLiteDatabase.CONFLICT_NONE,
                                contentValues
                            )
                        } while (cursor.moveToNext())
                    } else {

                        // An empty templateTab is still dropped and rebuilt, so it also gets the
                        // new column types and indexes.
                        database.execSQL("DROP TABLE IF EXISTS `templateTab`")
                        createTemplateTabTable(database)
                    }
                }
                // Reached in both branches after use has closed the cursor over the copy.
                database.execSQL("DROP TABLE IF EXISTS `templateTab_old`")
            } catch (cause: SQLiteException) {
                // Logged and rethrown, so the caller sees the step fail.
                DSMLog.e(
                    TAG,
                    "SQLiteException in migrate from database version 26 to version 27 " + cause.message
                )
                throw cause
            }
        }

        /**
         * Creates templateTab and its four indexes. Like createEnvelopeTabTable, it relies on the
         * caller having dropped the old table, since IF NOT EXISTS leaves an existing one in
         * place.
         */
        private fun createTemplateTabTable(database: SupportSQLiteDatabase) {
            // Unlike envelopeTab, this table has no paymentsAvailable column, and its foreign key
            // cascades deletes from template rows instead of envelope rows.
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `templateTab` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + "`documentId` TEXT NOT NULL, "
                        + "`recipientId` TEXT NOT NULL, "
                        + "`templateId` TEXT NOT NULL, "
                        + "`xPosition` INTEGER, "
                        + "`yPosition` INTEGER, "
                        + "`height` REAL, "
                        + "`width` REAL, "
                        + "`type` INTEGER NOT NULL, "
                        + "`tabIdUuid` TEXT NOT NULL, "
                        + "`tabLabel` TEXT, "
                        + "`pageNumber` INTEGER, "
                        + "`name` TEXT, "
                        + "`optional` INTEGER, "
                        + "`groupName` TEXT, "
                        + "`locked` INTEGER, "
                        + "`validationPattern` TEXT, "
                        + "`validationMessage` TEXT, "
                        + "`value` TEXT, "
                        + "`DSStampType` INTEGER, "
                        + "`maxLength` INTEGER, "
                        + "`scaleValue` REAL, "
                        + "`disableAutoSize` INTEGER, "
                        + "`font` TEXT, "
                        + "`fontColor` TEXT, "
                        + "`fontSize` TEXT, "
                        + "`anchorString` TEXT, "
                        + "`anchorUnits` TEXT, "
                        + "`anchorXOffset` INTEGER, "
                        + "`anchorYOffset` INTEGER, "
                        + "`anchorIgnoreIfNotPresent` INTEGER, "
                        + "FOREIGN KEY(`templateId`) REFERENCES `template`(`templateId`) "
                        + "ON UPDATE NO ACTION ON DELETE CASCADE )"
            )

            // Unique on (templateId, recipientId, tabIdUuid), with recipientId now compared as
            // text, so a tabIdUuid can occur only once for each pair of template and recipient.
            database.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_templateTab_templateId_recipientId_tabIdUuid` "
                        + "ON `templateTab` (`templateId`, `recipientId`, `tabIdUuid`)"
            )
            // Single-column lookup indexes, created again because dropping templateTab removed the
            // old ones along with the table.
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_templateTab_documentId` ON `templateTab` (`documentId`)"
            )
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_templateTab_recipientId` ON `templateTab` (`recipientId`)"
            )
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_templateTab_templateId` ON `templateTab` (`templateId`)"
            )
        }
    }
}
