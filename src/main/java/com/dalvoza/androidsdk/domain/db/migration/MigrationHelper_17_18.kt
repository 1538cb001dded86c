/*
 * Upgrades the database from version 17 to 18 by rebuilding envelopeDocument with an added index
 * on id. migrate_17_18 delegates to migrateEnvelopeDocumentTable, which first snapshots the table
 * into a temporary copy. It then drops and recreates the real table through
 * createEnvelopeDocumentTable and inserts each snapshot row back. Errors are logged at both levels
 * and rethrown, so the upgrade either finishes the copy or fails.
 */
package com.dalvoza.androidsdk.domain.db.migration

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalvoza.androidsdk.core.util.DSMLog

class MigrationHelper_17_18 {

    companion object {
        private const val TAG = "MigrationHelper_17_18"

        /**
         * Database migration from version 17 to version 18.
         * Recreates the envelope document table with an index on the primary key and copies its rows over.
         */
        fun migrate_17_18(database: SupportSQLiteDatabase) {
            // Failures are logged and rethrown, so the caller does not see the migration as
            // finished when rows were not copied.
            try {
                migrateEnvelopeDocumentTable(database)
            } catch (exception: SQLiteException) {
                DSMLog.e(TAG, "SQLiteException in migrate from database version 17 to version 18 ${exception.message}")
                throw exception
            } catch (exception: Exception) {
                // migrateEnvelopeDocumentTable catches only SQLiteException, so other exceptions
                // from its copy loop are logged here under their own message and rethrown.
                DSMLog.e(TAG, "Failed to migrate database version 17 to version 18 ${exception.message}")
                throw exception
            }
        }

        /**
         * Copies all rows into a freshly built envelopeDocument table. An SQLiteException after
         * the drop is logged and rethrown, so migrate_17_18 fails with it.
         */
        private fun migrateEnvelopeDocumentTable(database: SupportSQLiteDatabase) {
            try {
                // Rows are read from a copy, as the cursor may run its query again after the drop.
                database.execSQL("CREATE TEMP TABLE `envelopeDocument_old` AS SELECT * FROM `envelopeDocument`")
                val cursor = database.query("SELECT * FROM envelopeDocument_old")
                cursor.use {
                    // With no rows the table is still dropped and rebuilt, so the new index exists
                    // either way.
                    if (!it.moveToFirst()) {
                        database.execSQL("DROP TABLE IF EXISTS `envelopeDocument`")
                        createEnvelopeDocumentTable(database)
                    } else {
                        database.execSQL("DROP TABLE IF EXISTS `envelopeDocument`")

                        createEnvelopeDocumentTable(database)

                        do {
                            val contentValue = ContentValues()
                            // Old ids are copied, so rows keep their identity and AUTOINCREMENT
                            // continues after the largest copied id.
                            contentValue.put("id", it.getInt(it.getColumnIndex("id")))
                            contentValue.put("envelopeId", it.getString(it.getColumnIndex("envelopeId")))
                            contentValue.put("documentId", it.getLong(it.getColumnIndex("documentId")))
                            contentValue.put("authoritativeCopy", it.getString(it.getColumnIndex("authoritativeCopy")))
                            contentValue.put("docMimeType", it.getString(it.getColumnIndex("docMimeType")))
                            contentValue.put("name", it.getString(it.getColumnIndex("name")))
                            // The key carries backticks because order is an SQL keyword and insert
                            // places ContentValues keys into the column list as given. The cursor
                            // lookup uses the plain name, since that is the result column's name.
                            contentValue.put("`order`", it.getInt(it.getColumnIndex("order")))
                            contentValue.put("pages", it.getInt(it.getColumnIndex("pages")))
                            contentValue.put("signerMustAcknowledge", it.getString(it.getColumnIndex("signerMustAcknowledge")))
                            contentValue.put("size", it.getInt(it.getColumnIndex("size")).toLong())
                            contentValue.put("uri", it.getString(it.getColumnIndex("uri")))
                            // name, size and uri are NOT NULL in the new table, so each copied row
                            // must supply them for this insert to succeed.
                            database.insert(
                                "envelopeDocument",
                                SQLiteDatabase.CONFLICT_NONE,
                                contentValue
                            )
                        } while (it.moveToNext())
                    }
                }
                // Runs after the cursor is closed. A TEMP table belongs to the connection, so one
                // left by an exception does not reach the database file.
                database.execSQL("DROP TABLE IF EXISTS `envelopeDocument_old`")
            } catch (exception: SQLiteException) {
                DSMLog.e(TAG, "SQLiteException in migrate from database version 17 to version 18 ${exception.message}")
                throw exception
            }
        }

        /**
         * IF NOT EXISTS keeps any existing table, which is why both branches above drop
         * envelopeDocument before calling this. The foreign key ties each document to an envelope
         * row by envelopeId.
         */
        private fun createEnvelopeDocumentTable(database: SupportSQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `envelopeDocument` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`envelopeId` TEXT NOT NULL, " +
                        "`documentId` INTEGER NOT NULL, " +
                        "`authoritativeCopy` TEXT, " +
                        "`docMimeType` TEXT, " +
                        "`name` TEXT NOT NULL, " +
                        "`order` INTEGER, " +
                        "`pages` INTEGER, " +
                        "`signerMustAcknowledge` TEXT, " +
                        "`size` INTEGER NOT NULL, " +
                        "`uri` TEXT NOT NULL, " +
                        "FOREIGN KEY(`envelopeId`) REFERENCES `envelope`(`envelopeId`) ON UPDATE NO ACTION ON DELETE CASCADE )"
            )

            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_envelopeDocument_id` " +
                        "ON `envelopeDocument` (`id`)"
            )

            database.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_envelopeDocument_envelopeId` " +
                        "ON `envelopeDocument` (`envelopeId`)"
            )
        }

    }


}
