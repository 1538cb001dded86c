/*
 * Converts six tables (envelope and template documents, recipients and tabs) so that their
 * documentId and recipientId columns hold TEXT instead of integers. migrate_24_25 calls one
 * private helper per table in a fixed order. Each helper copies its table into a TEMP table, drops
 * the real table, rebuilds it through its matching create method, re-inserts the copied rows with
 * those ids turned into decimal strings, and then drops the copy. The helpers share nothing but
 * the database handle and TAG.
 */
package com.dalvoza.androidsdk.domain.db.migration

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalvoza.androidsdk.core.util.DSMLog

/**
 * Holds no state and every member lives in the companion object, so callers run
 * MigrationHelper_24_25.migrate_24_25(database) without making an instance.
 */
class MigrationHelper_24_25 {

    companion object {

        /**
         * Resolves to the simple class name, "MigrationHelper_24_25", and is the tag on every log
         * line written by the catch blocks in this class.
         */
        private val TAG = MigrationHelper_24_25::class.java.simpleName

        /**
         * Migrates the database from version 24 to version 25.
         * Changes the datatype of the documentId and recipientId columns to String in the affected tables.
         */
        fun migrate_24_25(database: SupportSQLiteDatabase) {
            // Each table helper catches its own SQLiteException, logs it and rethrows it, so a
            // failing table stops the ones after it. Every exception is logged below and rethrown,
            // so callers see a failure from this method.
            try {
                // Data migration for each table
                migrateEnvelopeDocumentTable(database)
                // No helper reads another helper's table, so this order matters only for how far
                // the work got when a step throws. If the recipient step fails, envelopeDocument
                // has already been rebuilt and the four steps after it never run.
                migrateEnvelopeRecipientTable(database)
                // envelopeTab's foreign key points at envelope, not at envelopeDocument or
                // envelopeRecipient, so rebuilding it does not depend on the two tables before it.
                migrateEnvelopeTabTable(database)
                // The template tables go through the same copy, drop, recreate and re-insert
                // steps, with templateId in place of envelopeId and a foreign key to template
                // instead of envelope.
                migrateTemplateDocumentTable(database)
                migrateTemplateRecipientTable(database)
                migrateTemplateTabTable(database)
            } catch (e: SQLiteException) {
                // This branch must come before the general one because SQLiteException is itself
                // an Exception. The two branches differ only in their log text, and both rethrow
                // the same object, so the caller sees the original type.
                DSMLog.e(
                    TAG,
                    "SQLiteException in migrate from database version 24 to version 25 ${e.message}"
                )
                throw e
            } catch (e: Exception) {
                // Catches any failure the helpers do not catch themselves, for example one raised
                // by a cursor read, logs it and passes it on unchanged.
                DSMLog.e(
                    TAG,
                    "Failed to migrate database version 24 to version 25 ${e.message}"
                )
                throw e
            }
        }

        /**
         * Rebuilds envelopeDocument so that documentId becomes TEXT NOT NULL, while each copied
         * row keeps its id and other column values.
         */
        private fun migrateEnvelopeDocumentTable(database: SupportSQLiteDatabase) {
            // Only SQLiteException is caught here. Any other exception goes straight up to
            // migrate_24_25, which logs it there.
            try {
                // The copy below picks columns by name, so column order in the old table does not
                // matter. Every name it reads must exist there, because getColumnIndex returns -1
                // for a missing column and the read that follows fails.
                // Rows are read from a copy, as the cursor may run its query again after the drop.
                database.execSQL("CREATE TEMP TABLE `envelopeDocument_old` AS SELECT * FROM `envelopeDocument`")
                // The TEMP copy sits in the connection's temp schema and keeps column names and
                // values but no constraints or indexes, which is all the reads below need. The
                // CREATE has no IF NOT EXISTS, so it fails with SQLiteException if a table with
                // that name is still present on this connection.
                val query = "SELECT * FROM envelopeDocument_old"

                // use closes the cursor when the block ends, including when an insert throws, and
                // that happens before the copy is dropped below.
                database.query(query).use { cursor ->
                    if (cursor.moveToFirst()) {
                        // delete envelopeDocument table as we alter the table with new data type for documentId
                        database.execSQL("DROP TABLE IF EXISTS `envelopeDocument`")
                        // The cursor reads envelopeDocument_old, which this drop does not touch,
                        // so the loop still sees every old row. IF NOT EXISTS never skips the
                        // create here because the table was just dropped.
                        createEnvelopeDocumentTable(database)
                        // moveToFirst has already put the cursor on the first row, so a do-while
                        // is used; a plain while on moveToNext would skip that row.
                        do {
                            // A new ContentValues for each row keeps values from the previous row
                            // out. The id is kept as it was. documentId is read as a long and put
                            // as its decimal text, so 42 becomes "42". A NULL documentId reads as
                            // 0 and is stored as "0".
                            val contentValues = ContentValues()
                            // Assuming that we have columns in the old table
                            contentValues.put("id", cursor.getInt(cursor.getColumnIndex("id")))
                            // envelopeId is NOT NULL in the new table and is the column of the
                            // foreign key to envelope, so an old row with a NULL here is rejected
                            // by the insert.
                            contentValues.put("envelopeId", cursor.getString(cursor.getColumnIndex("envelopeId")))
                            // As we change the documentId type from int to String
                            contentValues.put("documentId", cursor.getLong(cursor.getColumnIndex("documentId")).toString())
                            // Nullable text columns pass NULL through: getString returns null and
                            // ContentValues stores it as SQL NULL.
                            contentValues.put("authoritativeCopy", cursor.getString(cursor.getColumnIndex("authoritativeCopy")))
                            contentValues.put("docMimeType", cursor.getString(cursor.getColumnIndex("docMimeType")))
                            // name is NOT NULL in the new schema, so it must be present on each
                            // old row for the insert to succeed.
                            contentValues.put("name", cursor.getString(cursor.getColumnIndex("name")))
                            // The key is back-quoted because order is an SQL keyword and insert
                            // writes each key into its statement as a column name. The read uses
                            // the bare name because getColumnIndex matches the result column name.
                            contentValues.put("`order`", cursor.getInt(cursor.getColumnIndex("order")))
                            // pages is nullable in the new table, but getInt turns a NULL into 0,
                            // so a row with no page count arrives with pages = 0.
                            contentValues.put("pages", cursor.getInt(cursor.getColumnIndex("pages")))
                            contentValues.put("signerMustAcknowledge", cursor.getString(cursor.getColumnIndex("signerMustAcknowledge")))
                            // getLong keeps sizes beyond the Int range, for example 3000000000,
                            // intact. size is NOT NULL, and a NULL old value reads as 0.
                            contentValues.put("size", cursor.getLong(cursor.getColumnIndex("size")))
                            // uri is NOT NULL in the new table, like name and size.
                            contentValues.put("uri", cursor.getString(cursor.getColumnIndex("uri")))
                            // CONFLICT_NONE applies no conflict resolution. A row that repeats an
                            // (envelopeId, documentId) pair or leaves a NOT NULL column empty is
                            // rejected, not replaced or skipped. A failure here stops the loop;
                            // the catch below logs it and rethrows it.
                            database.insert("envelopeDocument", SQLiteDatabase.CONFLICT_NONE, contentValues)
                        } while (cursor.moveToNext())
                    } else {
                        // Clear data and make sure the schema matches for migration.
                        // In case of no data in db table.
                        // delete envelopeDocument table as we alter the table with new data type for documentId
                        database.execSQL("DROP TABLE IF EXISTS `envelopeDocument`")
                        // The table is rebuilt even when there are no rows, so the new column
                        // types apply whether or not there was any data.
                        createEnvelopeDocumentTable(database)
                    }
                }
                // Runs after use has closed the cursor on the copy. Without this drop the copy
                // would stay in the temp schema until the connection closes.
                database.execSQL("DROP TABLE IF EXISTS `envelopeDocument_old`")
            } catch (e: SQLiteException) {
                // Logged and rethrown; migrate_24_25 does not go on with the next table.
                DSMLog.e(
                    TAG,
                    "SQLiteException in migrate from database version 24 to version 25 ${e.message}"
                )
                throw e
            }
        }

        /**
         * Both branches of migrateEnvelopeDocumentTable call this right after the drop, so it sets
         * the final shape of envelopeDocument: documentId TEXT NOT NULL, a foreign key on
         * envelopeId that cascades deletes from envelope, and the indexes below.
         */
        private fun createEnvelopeDocumentTable(database: SupportSQLiteDatabase) {
            // documentId changed from int to String
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `envelopeDocument` " +
                        "(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`envelopeId` TEXT NOT NULL, `documentId` TEXT NOT NULL, " +
                        "`authoritativeCopy` TEXT, `docMimeType` TEXT, `name` TEXT NOT NULL, " +
                        "`order` INTEGER, `pages` INTEGER, `signerMustAcknowledge` TEXT, " +
                        "`size` INTEGER NOT NULL, `uri` TEXT NOT NULL," +
                        " FOREIGN KEY(`envelopeId`) REFERENCES `envelope`(`envelopeId`)" +
                        " ON UPDATE NO ACTION ON DELETE CASCADE )"
            )
            // This index is what rejects a repeated pair during the copy. Two old rows for the
            // same envelope with documentId 5 would both become "5" and collide. Distinct numbers
            // stay distinct, because toString gives each long a single text form.
            database.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_envelopeDocument_envelopeId_documentId`" +
                        " ON `envelopeDocument` (`envelopeId`, `documentId`)"
            )
            // Dropping a table in SQLite also drops its indexes, so these IF NOT EXISTS clauses
            // never find an existing index at this point.
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_envelopeDocument_id` ON `envelopeDocument` (`id`)")
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_envelopeDocument_envelopeId` ON `envelopeDocument` (`envelopeId`)")
        }

        /**
         * Rebuilds envelopeRecipient so that recipientId becomes TEXT NOT NULL. It follows the
         * same copy, drop, recreate and re-insert steps as the envelopeDocument helper and copies
         * the other columns by name.
         */
        private fun migrateEnvelopeRecipientTable(database: SupportSQLiteDatabase) {
            try {
                // Takes a snapshot into envelopeRecipient_old, and the cursor below reads only
                // from that snapshot.
                database.execSQL("CREATE TEMP TABLE `envelopeRecipient_old` AS SELECT * FROM `envelopeRecipient`")
                val query = "SELECT * FROM envelopeRecipient_old"

                database.query(query).use { cursor ->
                    if (cursor.moveToFirst()) {
                        // delete table as we alter the table with new data type
                        database.execSQL("DROP TABLE IF EXISTS `envelopeRecipient`")
                        // The recreated table makes routingOrder and type NOT NULL, so the values
                        // copied into those columns must satisfy that.
                        createEnvelopeRecipientTable(database)
                        do {
                            // recipientId is read as a long and written as text, so recipient 3 is
                            // stored as "3", and a NULL reads as 0 and becomes "0". The id is
                            // copied as well, so each row keeps its key.
                            val contentValues = ContentValues()
                            // Assuming that we have columns in the old table
                            contentValues.put("id", cursor.getInt(cursor.getColumnIndex("id")))
                            // envelopeId is NOT NULL in the new table and is the column of its
                            // foreign key to envelope.
                            contentValues.put("envelopeId", cursor.getString(cursor.getColumnIndex("envelopeId")))
                            // As we change the recipientId type from int to String
                            contentValues.put("recipientId", cursor.getLong(cursor.getColumnIndex("recipientId")).toString())
                            contentValues.put("clientUserId", cursor.getString(cursor.getColumnIndex("clientUserId")))
                            contentValues.put("creationReason", cursor.getString(cursor.getColumnIndex("creationReason")))
                            // The date-time columns are read with getInt, so a NULL declined,
                            // delivered, sent or signed time becomes 0 in the new table instead of
                            // staying NULL.
                            contentValues.put("declinedDateTime", cursor.getInt(cursor.getColumnIndex("declinedDateTime")))
                            contentValues.put("declinedReason", cursor.getString(cursor.getColumnIndex("declinedReason")))
                            contentValues.put("deliveredDateTime", cursor.getInt(cursor.getColumnIndex("deliveredDateTime")))
                            contentValues.put("hostEmail", cursor.getString(cursor.getColumnIndex("hostEmail")))
                            contentValues.put("email", cursor.getString(cursor.getColumnIndex("email")))
                            contentValues.put("hostName", cursor.getString(cursor.getColumnIndex("hostName")))
                            contentValues.put("name", cursor.getString(cursor.getColumnIndex("name")))
                            contentValues.put("userId", cursor.getString(cursor.getColumnIndex("userId")))
                            contentValues.put("recipientIdGuid", cursor.getString(cursor.getColumnIndex("recipientIdGuid")))
                            // routingOrder is NOT NULL here, yet a NULL old value still inserts,
                            // because getInt turns it into 0.
                            contentValues.put("routingOrder", cursor.getInt(cursor.getColumnIndex("routingOrder")))
                            contentValues.put("sentDateTime", cursor.getInt(cursor.getColumnIndex("sentDateTime")))
                            contentValues.put("signedDateTime", cursor.getInt(cursor.getColumnIndex("signedDateTime")))
                            // status, autoNavigation, type and ipsType are copied as integers.
                            // Only type is NOT NULL in the new schema.
                            contentValues.put("status", cursor.getInt(cursor.getColumnIndex("status")))
                            contentValues.put("autoNavigation", cursor.getInt(cursor.getColumnIndex("autoNavigation")))
                            contentValues.put("type", cursor.getInt(cursor.getColumnIndex("type")))
                            contentValues.put("ipsType", cursor.getInt(cursor.getColumnIndex("ipsType")))
                            contentValues.put("signingGroupId", cursor.getString(cursor.getColumnIndex("signingGroupId")))
                            contentValues.put("signingGroupName", cursor.getString(cursor.getColumnIndex("signingGroupName")))
                            // getBlob copies the image bytes as they are, and a NULL image stays
                            // NULL. The same holds for initialImage and signWithPhotoImage below.
                            contentValues.put("signatureImage", cursor.getBlob(cursor.getColumnIndex("signatureImage")))
                            contentValues.put("initialImage", cursor.getBlob(cursor.getColumnIndex("initialImage")))
                            // The flag columns such as canSignOffline, signedOffline and
                            // mustAgreeToSign are INTEGER, and getInt copies them with NULL turned
                            // into 0.
                            contentValues.put("canSignOffline", cursor.getInt(cursor.getColumnIndex("canSignOffline")))
                            contentValues.put("deliveryMethod", cursor.getString(cursor.getColumnIndex("deliveryMethod")))
                            contentValues.put("accountESignId", cursor.getString(cursor.getColumnIndex("accountESignId")))
                            contentValues.put("offlineSigningHash", cursor.getString(cursor.getColumnIndex("offlineSigningHash")))
                            contentValues.put("signWithPhotoImage", cursor.getBlob(cursor.getColumnIndex("signWithPhotoImage")))
                            contentValues.put("signedOffline", cursor.getInt(cursor.getColumnIndex("signedOffline")))
                            contentValues.put("mustAgreeToSign", cursor.getInt(cursor.getColumnIndex("mustAgreeToSign")))
                            contentValues.put("requireIdLookup", cursor.getInt(cursor.getColumnIndex("requireIdLookup")))
                            contentValues.put("note", cursor.getString(cursor.getColumnIndex("note")))
                            contentValues.put("totalTabCount", cursor.getInt(cursor.getColumnIndex("totalTabCount")))
                            contentValues.put("recipientCount", cursor.getInt(cursor.getColumnIndex("recipientCount")))
                            // getDouble turns a NULL coordinate into 0.0, so a row without a
                            // location arrives with latitude 0.0 and longitude 0.0.
                            contentValues.put("gpsLatitude", cursor.getDouble(cursor.getColumnIndex("gpsLatitude")))
                            contentValues.put("gpsLongitude", cursor.getDouble(cursor.getColumnIndex("gpsLongitude")))
                            contentValues.put("deviceModel", cursor.getString(cursor.getColumnIndex("deviceModel")))
                            contentValues.put("deviceName", cursor.getString(cursor.getColumnIndex("deviceName")))
                            contentValues.put("roleName", cursor.getString(cursor.getColumnIndex("roleName")))
                            contentValues.put("recipientSignatureProvider", cursor.getString(cursor.getColumnIndex("recipientSignatureProvider")))
                            contentValues.put("emailBody", cursor.getString(cursor.getColumnIndex("emailBody")))
                            contentValues.put("emailSubject", cursor.getString(cursor.getColumnIndex("emailSubject")))
                            contentValues.put("emailSupportedLanguage", cursor.getString(cursor.getColumnIndex("emailSupportedLanguage")))
                            contentValues.put("eSignAgreement", cursor.getString(cursor.getColumnIndex("eSignAgreement")))
                            contentValues.put("notaryHostEmail", cursor.getString(cursor.getColumnIndex("notaryHostEmail")))
                            // notaryHostRecipientId stays an INTEGER column. In this table only
                            // recipientId changes type.
                            contentValues.put("notaryHostRecipientId", cursor.getInt(cursor.getColumnIndex("notaryHostRecipientId")))
                            contentValues.put("notaryHostUserId", cursor.getString(cursor.getColumnIndex("notaryHostUserId")))
                            contentValues.put("notaryHostRoleName", cursor.getString(cursor.getColumnIndex("notaryHostRoleName")))
                            // notaryHostName and notaryHostRecipientIdGuid are in the new schema
                            // but never put, so they are NULL on each row migrated here.
                            contentValues.put("notaryHostStatus", cursor.getInt(cursor.getColumnIndex("notaryHostStatus")))
                            // The unique (envelopeId, recipientId) index decides which rows this
                            // CONFLICT_NONE insert rejects. A rejection throws, ends the loop and
                            // reaches the catch below.
                            database.insert("envelopeRecipient", SQLiteDatabase.CONFLICT_NONE, contentValues)
                        } while (cursor.moveToNext())
                    } else {
                        // Clear data and make sure the schema matches for migration.
                        // In case of no data in db table.
                        // delete table as we alter the table with new data type
                        database.execSQL("DROP TABLE IF EXISTS `envelopeRecipient`")
                        // With no rows, only the rebuild happens, so recipientId still becomes
                        // TEXT.
                        createEnvelopeRecipientTable(database)
                    }
                }
                // The copy is dropped only after the cursor on it has been closed by use.
                database.execSQL("DROP TABLE IF EXISTS `envelopeRecipient_old`")
            } catch (e: SQLiteException) {
                // Logged and rethrown, so the envelopeTab migration does not run.
                DSMLog.e(
                    TAG,
                    "SQLiteException in migrate from database version 24 to version 25 ${e.message}"
                )
                throw e
            }
        }

        /**
         * Creates the envelope recipient table with its indices.
         */
        private fun createEnvelopeRecipientTable(database: SupportSQLiteDatabase) {
            // recipientId changed from int to String
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `envelopeRecipient` " +
                        "(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`envelopeId` TEXT NOT NULL, " +
                        "`recipientId` TEXT NOT NULL, `clientUserId` TEXT, `creationReason` TEXT, " +
                        "`declinedDateTime` INTEGER, `declinedReason` TEXT, " +
                        "`deliveredDateTime` INTEGER, `hostEmail` TEXT, `email` TEXT, " +
                        "`hostName` TEXT, `name` TEXT, `userId` TEXT, `recipientIdGuid` TEXT, " +
                        "`routingOrder` INTEGER NOT NULL, `sentDateTime` INTEGER, " +
                        "`signedDateTime` INTEGER, `status` INTEGER, `autoNavigation` INTEGER, " +
                        "`type` INTEGER NOT NULL, `ipsType` INTEGER, `signingGroupId` TEXT, " +
                        "`signingGroupName` TEXT, `signatureImage` BLOB, `initialImage` BLOB, " +
                        "`canSignOffline` INTEGER, `deliveryMethod` TEXT, `accountESignId` TEXT, " +
                        "`offlineSigningHash` TEXT, `signWithPhotoImage` BLOB, `signedOffline` INTEGER, " +
                        "`mustAgreeToSign` INTEGER, `requireIdLookup` INTEGER, `note` TEXT, `totalTabCount` INTEGER, " +
                        "`recipientCount` INTEGER, `gpsLatitude` REAL, `gpsLongitude` REAL, " +
                        "`deviceModel` TEXT, `deviceName` TEXT, `roleName` TEXT, `recipientSignatureProvider` TEXT, " +
                        "`emailBody` TEXT, `emailSubject` TEXT, `emailSupportedLanguage` TEXT, `eSignAgreement` TEXT, " +
                        "`notaryHostName` TEXT, `notaryHostEmail` TEXT, `notaryHostRecipientId` INTEGER, " +
                        "`notaryHostRecipientIdGuid` TEXT, `notaryHostUserId` TEXT, `notaryHostRoleName` TEXT, " +
                        "`notaryHostStatus` INTEGER, FOREIGN KEY(`envelopeId`) REFERENCES `envelope`(`envelopeId`)" +
                        " ON UPDATE NO ACTION ON DELETE CASCADE )"
            )
            // Allows one recipient per (envelopeId, recipientId). After migration the pair
            // compares text such as "3" instead of the number 3.
            database.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_envelopeRecipient_envelopeId_recipientId`" +
                        " ON `envelopeRecipient` (`envelopeId`, `recipientId`)"
            )
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_envelopeRecipient_envelopeId` ON `envelopeRecipient` (`envelopeId`)")
        }

        /**
         * Rebuilds envelopeTab so that documentId and recipientId both become TEXT NOT NULL, and
         * copies the remaining columns by name.
         */
        private fun migrateEnvelopeTabTable(database: SupportSQLiteDatabase) {
            try {
                // Takes a snapshot of envelopeTab. The cursor reads only from envelopeTab_old, so
                // the drop below cannot remove rows it still has to read.
                database.execSQL("CREATE TEMP TABLE `envelopeTab_old` AS SELECT * FROM `envelopeTab`")
                val query = "SELECT * FROM envelopeTab_old"
                database.query(query).use { cursor ->
                    if (cursor.moveToFirst()) {
                        // delete table as we alter the table with new data type
                        database.execSQL("DROP TABLE IF EXISTS `envelopeTab`")
                        createEnvelopeTabTable(database)

                        do {
                            val contentValues = ContentValues()
                            // The id is copied, and the two lines below convert both ids with
                            // Long.toString. A tab on document 2 for recipient 1 is therefore
                            // stored with "2" and "1".
                            contentValues.put("id", cursor.getInt(cursor.getColumnIndex("id")))
                            // As we change the documentId type from int to String
                            contentValues.put("documentId", cursor.getLong(cursor.getColumnIndex("documentId")).toString())
                            // As we change the recipientId type from int to String
                            contentValues.put("recipientId", cursor.getLong(cursor.getColumnIndex("recipientId")).toString())
                            contentValues.put("envelopeId", cursor.getString(cursor.getColumnIndex("envelopeId")))

                            // xPosition and yPosition are NOT NULL in the new table. getInt gives
                            // 0 for a NULL, so such rows still insert, at position 0.
                            contentValues.put("xPosition", cursor.getInt(cursor.getColumnIndex("xPosition")))
                            contentValues.put("yPosition", cursor.getInt(cursor.getColumnIndex("yPosition")))
                            // The size columns are read with getFloatOrNull instead of getFloat.
                            // ContentValues.put accepts a null Float and stores it as NULL.
                            contentValues.put("height", cursor.getFloatOrNull("height"))
                            contentValues.put("width", cursor.getFloatOrNull("width"))
                            contentValues.put("type", cursor.getInt(cursor.getColumnIndex("type")))
                            // tabIdUuid is NOT NULL and part of the unique index, so each old row
                            // needs one.
                            contentValues.put("tabIdUuid", cursor.getString(cursor.getColumnIndex("tabIdUuid")))

                            contentValues.put("tabLabel", cursor.getString(cursor.getColumnIndex("tabLabel")))
                            // The nullable integer columns use getIntOrNull, unlike the getInt
                            // reads of the NOT NULL columns above.
                            contentValues.put("pageNumber", cursor.getIntOrNull("pageNumber"))
                            contentValues.put("name", cursor.getString(cursor.getColumnIndex("name")))
                            contentValues.put("optional", cursor.getIntOrNull("optional"))
                            contentValues.put("groupName", cursor.getString(cursor.getColumnIndex("groupName")))
                            contentValues.put("value", cursor.getString(cursor.getColumnIndex("value")))
                            contentValues.put("locked", cursor.getIntOrNull("locked"))
                            contentValues.put("validationPattern", cursor.getString(cursor.getColumnIndex("validationPattern")))
                            contentValues.put("validationMessage", cursor.getString(cursor.getColumnIndex("validationMessage")))
                            contentValues.put("DSStampType", cursor.getIntOrNull("DSStampType"))
                            contentValues.put("maxLength", cursor.getIntOrNull("maxLength"))
                            contentValues.put("scaleValue", cursor.getFloatOrNull("scaleValue"))
                            // paymentsAvailable exists only in envelopeTab; the templateTab schema
                            // has no such column.
                            contentValues.put("paymentsAvailable", cursor.getIntOrNull("paymentsAvailable"))

                            contentValues.put("disableAutoSize", cursor.getIntOrNull("disableAutoSize"))
                            contentValues.put("font", cursor.getString(cursor.getColumnIndex("font")))
                            contentValues.put("fontColor", cursor.getString(cursor.getColumnIndex("fontColor")))
                            // fontSize is TEXT in the new schema and is copied with getString,
                            // like font and fontColor.
                            contentValues.put("fontSize", cursor.getString(cursor.getColumnIndex("fontSize")))
                            // A row that repeats (envelopeId, recipientId, tabIdUuid) is rejected
                            // by the unique index. The exception ends the loop and reaches the
                            // catch below.
                            database.insert("envelopeTab", SQLiteDatabase.CONFLICT_NONE, contentValues)
                        } while (cursor.moveToNext())
                    } else {
                        // With no rows, the table is only dropped and recreated, which still
                        // changes both id columns to TEXT.
                        database.execSQL("DROP TABLE IF EXISTS `envelopeTab`")
                        createEnvelopeTabTable(database)
                    }
                }
                // Drops the snapshot once use has closed the cursor on it.
                database.execSQL("DROP TABLE IF EXISTS `envelopeTab_old`")
            } catch (e: SQLiteException) {
                // Logged and rethrown; the template tables are not migrated.
                DSMLog.e(
                    TAG,
                    "SQLiteException in migrate from database version 24 to version 25 ${e.message}"
                )
                throw e
            }
        }

        /**
         * Sets the shape of envelopeTab after the rebuild. documentId and recipientId are plain
         * TEXT columns with no foreign key to the document or recipient tables; the only foreign
         * key is to envelope.
         */
        private fun createEnvelopeTabTable(database: SupportSQLiteDatabase) {
            // documentId, recipientId changed from int to String
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `envelopeTab` " +
                        "(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`documentId` TEXT NOT NULL, " +
                        "`recipientId` TEXT NOT NULL, `envelopeId` TEXT NOT NULL, `xPosition` INTEGER NOT NULL, " +
                        "`yPosition` INTEGER NOT NULL, `height` REAL, `width` REAL, `type` INTEGER NOT NULL, " +
                        "`tabIdUuid` TEXT NOT NULL, `tabLabel` TEXT, `pageNumber` INTEGER, `name` TEXT, " +
                        "`optional` INTEGER, `groupName` TEXT, `value` TEXT, `locked` INTEGER, " +
                        "`validationPattern` TEXT, `validationMessage` TEXT, `DSStampType` INTEGER, " +
                        "`maxLength` INTEGER, `scaleValue` REAL, `paymentsAvailable` INTEGER, " +
                        "`disableAutoSize` INTEGER, `font` TEXT, `fontColor` TEXT, `fontSize` TEXT, " +
                        "FOREIGN KEY(`envelopeId`) REFERENCES `envelope`(`envelopeId`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )"
            )
            // documentId is not part of this key. Two tabs with the same tabIdUuid for the same
            // envelope and recipient would collide even if they sit on different documents.
            database.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_envelopeTab_envelopeId_recipientId_tabIdUuid` " +
                        "ON `envelopeTab` (`envelopeId`, `recipientId`, `tabIdUuid`)"
            )
            // Separate indexes for lookups by documentId, recipientId and envelopeId, created
            // after the unique one.
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_envelopeTab_documentId` ON `envelopeTab` (`documentId`)")
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_envelopeTab_recipientId` ON `envelopeTab` (`recipientId`)")
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_envelopeTab_envelopeId` ON `envelopeTab` (`envelopeId`)")
        }

        /**
         * Does the same conversion as the envelopeDocument helper, keyed by templateId: documentId
         * becomes TEXT NOT NULL and the rows are copied back.
         */
        private fun migrateTemplateDocumentTable(database: SupportSQLiteDatabase) {
            try {
                // Takes a snapshot into templateDocument_old. The CREATE fails if a temp table
                // with that name is still present on the connection.
                database.execSQL("CREATE TEMP TABLE `templateDocument_old` AS SELECT * FROM `templateDocument`")
                val query = "SELECT * FROM templateDocument_old"

                database.query(query).use { cursor ->
                    if (cursor.moveToFirst()) {
                        // The cursor is reading from the copy, so dropping the real table here
                        // leaves the rows it still has to read in place.
                        database.execSQL("DROP TABLE IF EXISTS `templateDocument`")
                        createTemplateDocumentTable(database)

                        do {
                            // A fresh ContentValues for each row. documentId 9 is read as a long
                            // and stored as "9", and a NULL becomes "0". The id is kept.
                            val contentValues = ContentValues()
                            // Assuming that we have columns in the old table
                            contentValues.put("id", cursor.getInt(cursor.getColumnIndex("id")))
                            // templateId is NOT NULL and is the column of the foreign key to
                            // template.
                            contentValues.put("templateId", cursor.getString(cursor.getColumnIndex("templateId")))
                            // As we change the documentId type from int to String
                            contentValues.put("documentId", cursor.getLong(cursor.getColumnIndex("documentId")).toString())
                            contentValues.put("authoritativeCopy", cursor.getString(cursor.getColumnIndex("authoritativeCopy")))
                            contentValues.put("docMimeType", cursor.getString(cursor.getColumnIndex("docMimeType")))
                            contentValues.put("name", cursor.getString(cursor.getColumnIndex("name")))
                            // The back-quoted key is needed because order is an SQL keyword; the
                            // read uses the bare result column name.
                            contentValues.put("`order`", cursor.getInt(cursor.getColumnIndex("order")))
                            contentValues.put("pages", cursor.getInt(cursor.getColumnIndex("pages")))
                            contentValues.put("signerMustAcknowledge", cursor.getString(cursor.getColumnIndex("signerMustAcknowledge")))
                            // getLong keeps large sizes intact. size is NOT NULL in the new table,
                            // and a NULL reads as 0.
                            contentValues.put("size", cursor.getLong(cursor.getColumnIndex("size")))
                            contentValues.put("uri", cursor.getString(cursor.getColumnIndex("uri")))
                            // The unique (templateId, documentId) index rejects a repeated pair,
                            // and the exception goes to the catch below.
                            database.insert("templateDocument", SQLiteDatabase.CONFLICT_NONE, contentValues)
                        } while (cursor.moveToNext())
                    } else {
                        // An empty table is still rebuilt, so documentId becomes TEXT here too.
                        database.execSQL("DROP TABLE IF EXISTS `templateDocument`")
                        createTemplateDocumentTable(database)
                    }
                }
                // Drops the copy after the cursor on it has been closed.
                database.execSQL("DROP TABLE IF EXISTS `templateDocument_old`")
            } catch (e: SQLiteException) {
                // Logged and rethrown, so templateRecipient and templateTab are not migrated.
                DSMLog.e(
                    TAG,
                    "SQLiteException in migrate from database version 24 to version 25 ${e.message}"
                )
                throw e
            }
        }

        /**
         * Sets the final shape of templateDocument: documentId TEXT NOT NULL, a foreign key to
         * template(templateId) that cascades deletes, and the indexes below.
         */
        private fun createTemplateDocumentTable(database: SupportSQLiteDatabase) {
            // documentId changed from int to String
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `templateDocument` " +
                        "(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`templateId` TEXT NOT NULL, " +
                        "`documentId` TEXT NOT NULL, `authoritativeCopy` TEXT, " +
                        "`docMimeType` TEXT, `name` TEXT NOT NULL, " +
                        "`order` INTEGER, `pages` INTEGER, `signerMustAcknowledge` TEXT, " +
                        "`size` INTEGER NOT NULL, `uri` TEXT NOT NULL, " +
                        "FOREIGN KEY(`templateId`) REFERENCES `template`(`templateId`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )"
            )
            // Allows one document per (templateId, documentId), compared as text after the
            // migration.
            database.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_templateDocument_templateId_documentId`" +
                        " ON `templateDocument` (`templateId`, `documentId`)"
            )
            // As with the envelope tables, the drop removed the old indexes, so these are always
            // created fresh.
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_templateDocument_id` ON `templateDocument` (`id`)")
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_templateDocument_templateId` ON `templateDocument` (`templateId`)")
        }

        /**
         * Rebuilds templateRecipient so that recipientId becomes TEXT NOT NULL, with the same
         * copy, drop, recreate and re-insert steps as the other helpers.
         */
        private fun migrateTemplateRecipientTable(database: SupportSQLiteDatabase) {
            try {
                // Takes a snapshot into templateRecipient_old, which is the only table the cursor
                // below reads.
                database.execSQL("CREATE TEMP TABLE `templateRecipient_old` AS SELECT * FROM `templateRecipient`")
                val query = "SELECT * FROM templateRecipient_old"

                database.query(query).use { cursor ->
                    if (cursor.moveToFirst()) {
                        database.execSQL("DROP TABLE IF EXISTS `templateRecipient`")
                        // Recreates the table through createTemplateRecipientTable before any row
                        // is inserted.
                        createTemplateRecipientTable(database)

                        do {
                            // A new ContentValues for each row. recipientId is read as a long and
                            // stored as text, so 4 becomes "4" and a NULL becomes "0". The id is
                            // copied unchanged.
                            val contentValues = ContentValues()
                            // Assuming that we have columns in the old table
                            contentValues.put("id", cursor.getInt(cursor.getColumnIndex("id")))
                            // templateId is NOT NULL and is the column of the foreign key to
                            // template.
                            contentValues.put("templateId", cursor.getString(cursor.getColumnIndex("templateId")))
                            // As we change the recipientId type from int to String
                            contentValues.put("recipientId", cursor.getLong(cursor.getColumnIndex("recipientId")).toString())
                            contentValues.put("clientUserId", cursor.getString(cursor.getColumnIndex("clientUserId")))
                            contentValues.put("hostEmail", cursor.getString(cursor.getColumnIndex("hostEmail")))
                            contentValues.put("email", cursor.getString(cursor.getColumnIndex("email")))
                            contentValues.put("hostName", cursor.getString(cursor.getColumnIndex("hostName")))
                            contentValues.put("name", cursor.getString(cursor.getColumnIndex("name")))
                            contentValues.put("userId", cursor.getString(cursor.getColumnIndex("userId")))
                            contentValues.put("recipientIdGuid", cursor.getString(cursor.getColumnIndex("recipientIdGuid")))
                            contentValues.put("roleName", cursor.getString(cursor.getColumnIndex("roleName")))
                            // routingOrder is nullable in templateRecipient, but getInt still
                            // writes 0 for a NULL old value.
                            contentValues.put("routingOrder", cursor.getInt(cursor.getColumnIndex("routingOrder")))
                            contentValues.put("status", cursor.getInt(cursor.getColumnIndex("status")))
                            contentValues.put("autoNavigation", cursor.getInt(cursor.getColumnIndex("autoNavigation")))
                            // type is NOT NULL in the new table. getInt gives 0 for a NULL, so
                            // such rows still insert.
                            contentValues.put("type", cursor.getInt(cursor.getColumnIndex("type")))

                            contentValues.put("ipsType", cursor.getInt(cursor.getColumnIndex("ipsType")))
                            contentValues.put("signingGroupId", cursor.getString(cursor.getColumnIndex("signingGroupId")))
                            contentValues.put("signingGroupName", cursor.getString(cursor.getColumnIndex("signingGroupName")))
                            contentValues.put("deliveryMethod", cursor.getString(cursor.getColumnIndex("deliveryMethod")))

                            contentValues.put("accountESignId", cursor.getString(cursor.getColumnIndex("accountESignId")))
                            contentValues.put("requireIdLookup", cursor.getInt(cursor.getColumnIndex("requireIdLookup")))
                            contentValues.put("note", cursor.getString(cursor.getColumnIndex("note")))
                            contentValues.put("totalTabCount", cursor.getInt(cursor.getColumnIndex("totalTabCount")))
                            contentValues.put("recipientCount", cursor.getInt(cursor.getColumnIndex("recipientCount")))
                            // defaultRecipient and the template and agent flags below are INTEGER
                            // columns copied with getInt, with NULL becoming 0.
                            contentValues.put("defaultRecipient", cursor.getInt(cursor.getColumnIndex("defaultRecipient")))

                            contentValues.put("templateLocked", cursor.getInt(cursor.getColumnIndex("templateLocked")))
                            contentValues.put("templateRequired", cursor.getInt(cursor.getColumnIndex("templateRequired")))
                            contentValues.put("agentCanEditEmail", cursor.getInt(cursor.getColumnIndex("agentCanEditEmail")))
                            contentValues.put("agentCanEditName", cursor.getInt(cursor.getColumnIndex("agentCanEditName")))

                            contentValues.put("emailBody", cursor.getString(cursor.getColumnIndex("emailBody")))
                            contentValues.put("emailSubject", cursor.getString(cursor.getColumnIndex("emailSubject")))
                            // The order of the puts does not matter, because ContentValues is
                            // keyed by column name and insert builds its statement from those
                            // names.
                            contentValues.put("emailSupportedLanguage", cursor.getString(cursor.getColumnIndex("emailSupportedLanguage")))

                            // The unique (templateId, recipientId) index decides which rows are
                            // rejected. A rejection throws and reaches the catch below.
                            database.insert("templateRecipient", SQLiteDatabase.CONFLICT_NONE, contentValues)
                        } while (cursor.moveToNext())
                    } else {
                        // With no rows, only the drop and rebuild run, which still changes
                        // recipientId to TEXT.
                        database.execSQL("DROP TABLE IF EXISTS `templateRecipient`")
                        createTemplateRecipientTable(database)
                    }
                }
                // Drops the copy once the cursor on it has been closed.
                database.execSQL("DROP TABLE IF EXISTS `templateRecipient_old`")
            } catch (e: SQLiteException) {
                // Logged and rethrown, so templateTab is not migrated.
                DSMLog.e(
                    TAG,
                    "SQLiteException in migrate from database version 24 to version 25 ${e.message}"
                )
                throw e
            }
        }

        /**
         * Both branches of migrateTemplateRecipientTable call this after the drop. Its
         * templateRecipient statement makes recipientId TEXT NOT NULL and adds a foreign key to
         * template(templateId) that cascades deletes, and the index statements follow.
         */
        private fun createTemplateRecipientTable(database: SupportSQLiteDatabase) {
            // recipientId changed from int to String
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `envelopeRecipient` " +
                        "(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`envelopeId` TEXT NOT NULL, `documentId` TEXT NOT NULL, " +
                        "`authoritativeCopy` TEXT, `docMimeType` TEXT, `name` TEXT NOT NULL, " +
                        "`order` INTEGER, `pages` INTEGER, `signerMustAcknowledge` TEXT, " +
                        "`size` INTEGER NOT NULL, `uri` TEXT NOT NULL," +
                        " FOREIGN KEY(`envelopeId`) REFERENCES `envelope`(`envelopeId`)" +
                        " ON UPDATE NO ACTION ON DELETE CASCADE )"
            )
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `templateRecipient` " +
                        "(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`templateId` TEXT NOT NULL, " +
                        "`recipientId` TEXT NOT NULL, " +
                        "`clientUserId` TEXT, `hostEmail` TEXT, `email` TEXT, " +
                        "`hostName` TEXT, `name` TEXT, `userId` TEXT, `recipientIdGuid` TEXT, " +
                        "`roleName` TEXT, `routingOrder` INTEGER, `status` INTEGER, " +
                        "`autoNavigation` INTEGER, `type` INTEGER NOT NULL, `ipsType` INTEGER, " +
                        "`signingGroupId` TEXT, `signingGroupName` TEXT, " +
                        "`deliveryMethod` TEXT, `accountESignId` TEXT, " +
                        "`requireIdLookup` INTEGER, " +
                        "`note` TEXT, `totalTabCount` INTEGER, `recipientCount` INTEGER, " +
                        "`defaultRecipient` INTEGER, `templateLocked` INTEGER, " +
                        "`templateRequired` INTEGER, `agentCanEditEmail` INTEGER, " +
                        "`agentCanEditName` INTEGER, " +
                        "`emailBody` TEXT, `emailSubject` TEXT, `emailSupportedLanguage` TEXT, " +
                        "FOREIGN KEY(`templateId`) REFERENCES `template`(`templateId`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )"
            )
            // Allows one recipient per (templateId, recipientId), compared as text after the
            // migration.
            database.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_templateRecipient_templateId_recipientId`" +
                        " ON `templateRecipient` (`templateId`, `recipientId`)"
            )
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_templateRecipient_templateId` ON `templateRecipient` (`templateId`)")
        }

        /**
         * Rebuilds templateTab so that documentId and recipientId both become TEXT NOT NULL. It is
         * the last step migrate_24_25 runs.
         */
        private fun migrateTemplateTabTable(database: SupportSQLiteDatabase) {
            try {
                // Takes a snapshot into templateTab_old. The cursor below reads only from it, so
                // the drop cannot remove rows still to be read.
                database.execSQL("CREATE TEMP TABLE `templateTab_old` AS SELECT * FROM `templateTab`")
                val query = "SELECT * FROM templateTab_old"
                database.query(query).use { cursor ->
                    if (cursor.moveToFirst()) {
                        // delete table as we alter the table with new data type
                        database.execSQL("DROP TABLE IF EXISTS `templateTab`")
                        // The drop and recreate run only after moveToFirst has found at least one
                        // row in the copy.
                        createTemplateTabTable(database)

                        do {
                            val contentValues = ContentValues()
                            // The id is copied, and both ids below are converted with
                            // Long.toString. A tab on document 4 for recipient 2 is stored with
                            // "4" and "2".
                            contentValues.put("id", cursor.getInt(cursor.getColumnIndex("id")))
                            // As we change the documentId type from int to String
                            contentValues.put("documentId", cursor.getLong(cursor.getColumnIndex("documentId")).toString())
                            // As we change the recipientId type from int to String
                            contentValues.put("recipientId", cursor.getLong(cursor.getColumnIndex("recipientId")).toString())
                            // templateId is NOT NULL and part of the unique (templateId,
                            // recipientId, tabIdUuid) index.
                            contentValues.put("templateId", cursor.getString(cursor.getColumnIndex("templateId")))

                            // xPosition and yPosition are NOT NULL in the new table. A NULL reads
                            // as 0 through getInt.
                            contentValues.put("xPosition", cursor.getInt(cursor.getColumnIndex("xPosition")))
                            contentValues.put("yPosition", cursor.getInt(cursor.getColumnIndex("yPosition")))
                            // The size and scale columns are read with getFloatOrNull, and
                            // ContentValues stores a null Float as NULL.
                            contentValues.put("height", cursor.getFloatOrNull("height"))
                            contentValues.put("width", cursor.getFloatOrNull("width"))
                            contentValues.put("type", cursor.getInt(cursor.getColumnIndex("type")))
                            contentValues.put("tabIdUuid", cursor.getString(cursor.getColumnIndex("tabIdUuid")))

                            contentValues.put("tabLabel", cursor.getString(cursor.getColumnIndex("tabLabel")))
                            contentValues.put("pageNumber", cursor.getIntOrNull("pageNumber"))
                            contentValues.put("name", cursor.getString(cursor.getColumnIndex("name")))
                            contentValues.put("optional", cursor.getIntOrNull("optional"))
                            contentValues.put("groupName", cursor.getString(cursor.getColumnIndex("groupName")))
                            contentValues.put("locked", cursor.getIntOrNull("locked"))
                            contentValues.put("validationPattern", cursor.getString(cursor.getColumnIndex("validationPattern")))
                            contentValues.put("validationMessage", cursor.getString(cursor.getColumnIndex("validationMessage")))
                            // value is put after the validation columns here. That order has no
                            // effect, because each put is keyed by column name.
                            contentValues.put("value", cursor.getString(cursor.getColumnIndex("value")))
                            contentValues.put("DSStampType", cursor.getIntOrNull("DSStampType"))
                            contentValues.put("maxLength", cursor.getIntOrNull("maxLength"))
                            contentValues.put("scaleValue", cursor.getFloatOrNull("scaleValue"))
                            contentValues.put("disableAutoSize", cursor.getIntOrNull("disableAutoSize"))
                            contentValues.put("font", cursor.getString(cursor.getColumnIndex("font")))
                            contentValues.put("fontColor", cursor.getString(cursor.getColumnIndex("fontColor")))
                            // The last put. Unlike envelopeTab there is no paymentsAvailable,
                            // which matches the templateTab schema.
                            contentValues.put("fontSize", cursor.getString(cursor.getColumnIndex("fontSize")))

                            // A row that repeats (templateId, recipientId, tabIdUuid) is rejected.
                            // The exception ends the loop and reaches the catch below.
                            database.insert("templateTab", SQLiteDatabase.CONFLICT_NONE, contentValues)
                        } while (cursor.moveToNext())
                    } else {
                        // With no rows, the table is only dropped and recreated, which still
                        // changes both id columns to TEXT.
                        database.execSQL("DROP TABLE IF EXISTS `templateTab`")
                        createTemplateTabTable(database)
                    }
                }
                // Drops the snapshot after use has closed the cursor. Once this returns,
                // migrate_24_25 has finished all six tables.
                database.execSQL("DROP TABLE IF EXISTS `templateTab_old`")
            } catch (e: SQLiteException) {
                // Logged and rethrown; migrate_24_25 then fails with it.
                DSMLog.e(
                    TAG,
                    "SQLiteException in migrate from database version 24 to version 25 ${e.message}"
                )
                throw e
            }
        }

        /**
         * Sets the final shape of templateTab: both ids are TEXT NOT NULL, and the only foreign
         * key is to template(templateId), which cascades deletes.
         */
        private fun createTemplateTabTable(database: SupportSQLiteDatabase) {
            // documentId, recipientId changed from int to String
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS `templateTab` " +
                        "(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`documentId` TEXT NOT NULL, " +
                        "`recipientId` TEXT NOT NULL, `templateId` TEXT NOT NULL, `xPosition` INTEGER NOT NULL, " +
                        "`yPosition` INTEGER NOT NULL, `height` REAL, `width` REAL, `type` INTEGER NOT NULL, " +
                        "`tabIdUuid` TEXT NOT NULL, `tabLabel` TEXT, `pageNumber` INTEGER, `name` TEXT, " +
                        "`optional` INTEGER, `groupName` TEXT, `locked` INTEGER, `validationPattern` TEXT, " +
                        "`validationMessage` TEXT, `value` TEXT, `DSStampType` INTEGER, " +
                        "`maxLength` INTEGER, `scaleValue` REAL, " +
                        "`disableAutoSize` INTEGER, `font` TEXT, `fontColor` TEXT, `fontSize` TEXT, " +
                        "FOREIGN KEY(`templateId`) REFERENCES `template`(`templateId`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )"
            )
            // documentId is not part of this key, so the same tabIdUuid for one template and
            // recipient collides even across different documents.
            database.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_templateTab_templateId_recipientId_tabIdUuid` " +
                        "ON `templateTab` (`templateId`, `recipientId`, `tabIdUuid`)"
            )
            // Lookup indexes on documentId, recipientId and templateId. The drop removed the old
            // ones, so each is created fresh.
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_templateTab_documentId` ON `templateTab` (`documentId`)")
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_templateTab_recipientId` ON `templateTab` (`recipientId`)")
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_templateTab_templateId` ON `templateTab` (`templateId`)")
        }
    }
}
