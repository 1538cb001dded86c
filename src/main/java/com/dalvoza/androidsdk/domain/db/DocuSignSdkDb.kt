/*
 * Defines the Room database for envelopes, templates, their documents, recipients, tabs, custom
 * fields, consumer disclosures and telemetry events, and hands out one shared instance of it.
 * Callers get that instance through getInstance, which builds it once under a lock from the
 * application context. While building, it registers the chain of migrations that brings an older
 * file up to schema version 32. The DAO accessors expose the tables, and clearAllData deletes the
 * document files whose URIs are stored in the template and envelope document tables, then empties
 * every table, all on a background thread.
 */
package com.dalvoza.androidsdk.domain.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.dalvoza.androidsdk.core.db.DocuSignBaseDb
import com.dalvoza.androidsdk.core.telemetry.db.models.DbTelemetryEvent
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.db.dao.ConsumerDisclosureDao
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeCustomFieldsDao
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeDao
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeDocumentDao
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeRecipientDao
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeTabDao
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeTabListItemDao
import com.dalvoza.androidsdk.domain.db.dao.TemplateCustomFieldsDao
import com.dalvoza.androidsdk.domain.db.dao.TemplateDao
import com.dalvoza.androidsdk.domain.db.dao.TemplateDocumentDao
import com.dalvoza.androidsdk.domain.db.dao.TemplateRecipientDao
import com.dalvoza.androidsdk.domain.db.dao.TemplateTabDao
import com.dalvoza.androidsdk.domain.db.dao.TemplateTabListItemDao
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_17_18
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_18_19
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_19_20
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_20_21
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_21_22
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_22_23
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_23_24
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_24_25
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_25_26
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_26_27
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_27_28
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_28_29
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_29_30
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_30_31
import com.dalvoza.androidsdk.domain.db.migration.MigrationHelper_31_32
import com.dalvoza.androidsdk.domain.db.models.DbConsumerDisclosure
import com.dalvoza.androidsdk.domain.db.models.DbEnvelope
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeCustomFields
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeDocument
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeRecipient
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeTab
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeTabListItem
import com.dalvoza.androidsdk.domain.db.models.DbTemplate
import com.dalvoza.androidsdk.domain.db.models.DbTemplateCustomFields
import com.dalvoza.androidsdk.domain.db.models.DbTemplateDocument
import com.dalvoza.androidsdk.domain.db.models.DbTemplateRecipient
import com.dalvoza.androidsdk.domain.db.models.DbTemplateTab
import com.dalvoza.androidsdk.domain.db.models.DbTemplateTabListItem
import com.dalvoza.androidsdk.exceptions.DSException

import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Abstract class to implementation Database using Room.
 * Responsible to validate Migration and create DB instance.
 */
@Database(
  entities = [DbEnvelope::class, DbEnvelopeDocument::class, DbEnvelopeRecipient::class, DbEnvelopeCustomFields::class,
    DbEnvelopeTab::class, DbEnvelopeTabListItem::class, DbTemplate::class, DbTemplateDocument::class,
    DbTemplateRecipient::class, DbTemplateCustomFields::class, DbTemplateTab::class, DbTemplateTabListItem::class,
    DbConsumerDisclosure::class, DbTelemetryEvent::class],
  version = 32,
  exportSchema = false
)
/**
 * Room passes entity fields that SQLite cannot store directly through Converters whenever it reads
 * or writes those columns.
 */
@TypeConverters(Converters::class)
abstract class DocuSignSdkDb : DocuSignBaseDb() {
  /**
   * Room generates the bodies of these accessors; each returns a DAO bound to this database, so
   * every DAO reads and writes the same file.
   */
  abstract fun envelopeDao(): EnvelopeDao
  abstract fun envelopeDocumentDao(): EnvelopeDocumentDao
  abstract fun envelopeRecipientDao(): EnvelopeRecipientDao
  abstract fun envelopeCustomFieldsDao(): EnvelopeCustomFieldsDao
  abstract fun envelopeTabDao(): EnvelopeTabDao
  abstract fun envelopeTabListItemDao(): EnvelopeTabListItemDao
  abstract fun templateDao(): TemplateDao
  abstract fun templateDocumentDao(): TemplateDocumentDao
  abstract fun templateRecipientDao(): TemplateRecipientDao
  abstract fun templateCustomFieldsDao(): TemplateCustomFieldsDao
  abstract fun templateTabDao(): TemplateTabDao
  abstract fun templateTabListItemDao(): TemplateTabListItemDao
  abstract fun consumerDisclosureDao(): ConsumerDisclosureDao

  companion object {
    /**
     * Log tag for the messages written while clearing data.
     */
    const val TAG                                     = "DocuSignSdkDb"
    /**
     * Volatile so that a database built under the lock by one thread is seen by every other thread
     * that reads INSTANCE.
     */
    @Volatile
    private var INSTANCE: DocuSignSdkDb?              = null
    /**
     * Private monitor that getInstance holds for the whole check-and-build step, so two threads
     * can't each build a database.
     */
    private val sLock                                 = Any()
    /**
     * Does no schema work: once this returns, Room only relabels a version 1 file as version 13.
     */
    private val MIGRATION_1_13                        = object: Migration(1, 13) {
      override fun migrate(database: SupportSQLiteDatabase) {
        // Nothing to migrate.
      }
    }
    /**
     * Jumps straight from 13 to 17, so versions 14 to 16 have no migration starting from them in
     * this set.
     */
    private val MIGRATION_13_17                       = object: Migration(13, 17) {
      override fun migrate(database: SupportSQLiteDatabase) {
        // The actual 13 to 17 schema changes are in MigrationHelper; Room runs each migrate during
        // open, before any DAO call touches the file.
        MigrationHelper.migrate_13_17(database)
      }
    }
    private val MIGRATION_17_18                       = object: Migration(17, 18) {
      override fun migrate(database: SupportSQLiteDatabase) {
        MigrationHelper_17_18.migrate_17_18(database)
      }
    }
    private val MIGRATION_18_19                       = object: Migration(18, 19) {
      override fun migrate(database: SupportSQLiteDatabase) {
        MigrationHelper_18_19.migrate_18_19(database)
      }
    }
    private val MIGRATION_19_20                       = object: Migration(19, 20) {
      override fun migrate(database: SupportSQLiteDatabase) {
        MigrationHelper_19_20.migrate_19_20(database)
      }
    }
    private val MIGRATION_20_21                       = object: Migration(20, 21) {
      override fun migrate(database: SupportSQLiteDatabase) {
        MigrationHelper_20_21.migrate_20_21(database)
      }
    }
    private val MIGRATION_21_22                       = object: Migration(21, 22) {
      override fun migrate(database: SupportSQLiteDatabase) {
        MigrationHelper_21_22.migrate_21_22(database)
      }
    }
    private val MIGRATION_22_23                       = object: Migration(22, 23) {
      override fun migrate(database: SupportSQLiteDatabase) {
        MigrationHelper_22_23.migrate_22_23(database)
      }
    }
    private val MIGRATION_23_24                       = object: Migration(23, 24) {
      override fun migrate(database: SupportSQLiteDatabase) {
        MigrationHelper_23_24.migrate_23_24(database)
      }
    }
    private val MIGRATION_24_25                       = object: Migration(24, 25) {
      override fun migrate(database: SupportSQLiteDatabase) {
        MigrationHelper_24_25.migrate_24_25(database)
      }
    }
    private val MIGRATION_25_26                       = object: Migration(25, 26) {
      override fun migrate(database: SupportSQLiteDatabase) {
        MigrationHelper_25_26.migrate_25_26(database)
      }
    }
    private val MIGRATION_26_27                       = object: Migration(26, 27) {
      override fun migrate(database: SupportSQLiteDatabase) {
        MigrationHelper_26_27.migrate_26_27(database)
      }
    }
    private val MIGRATION_27_28                       = object: Migration(27, 28) {
      override fun migrate(database: SupportSQLiteDatabase) {
        MigrationHelper_27_28.migrate_27_28(database)
      }
    }
    private val MIGRATION_28_29                       = object: Migration(28, 29) {
      override fun migrate(database: SupportSQLiteDatabase) {
        MigrationHelper_28_29.migrate_28_29(database)
      }
    }
    private val MIGRATION_29_30                       = object: Migration(29, 30) {
      override fun migrate(database: SupportSQLiteDatabase) {
        MigrationHelper_29_30.migrate_29_30(database)
      }
    }
    private val MIGRATION_30_31                       = object: Migration(30, 31) {
      override fun migrate(database: SupportSQLiteDatabase) {
        MigrationHelper_30_31.migrate_30_31(database)
      }
    }
    private val MIGRATION_31_32                       = object: Migration(31, 32) {
      override fun migrate(database: SupportSQLiteDatabase) {
        MigrationHelper_31_32.migrate_31_32(database)
      }
    }
    /**
     * Room picks migrations by their start and end versions, not by their order in this set, and
     * chains them. For example, a version 20 file runs the twelve steps 20_21 through 31_32, and a
     * version 1 file runs 1_13, then 13_17, then each single step to 32. A file at a version with
     * no chain to 32, such as 14, can't be opened, since the builder sets no destructive fallback.
     */
    private val migrations = setOf(MIGRATION_1_13, MIGRATION_13_17, MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20,
      MIGRATION_20_21, MIGRATION_21_22, MIGRATION_22_23, MIGRATION_23_24, MIGRATION_24_25, MIGRATION_25_26,
      MIGRATION_26_27, MIGRATION_27_28, MIGRATION_28_29, MIGRATION_29_30, MIGRATION_30_31, MIGRATION_31_32)

    /**
     * Method to get database instance.
     */
    fun getInstance(context: Context): DocuSignSdkDb {
      // Throws DSException before taking the lock when no application context is available,
      // because the database is built from that context rather than from the caller's.
      if (context.applicationContext == null) {
        throw DSException(errorMsg = "Application context is null; can't create the DB")
      }

      // Holds sLock and then the companion object while checking INSTANCE, so the first caller
      // builds and stores the database and every later caller gets that same object.
      synchronized(sLock) {
        return INSTANCE ?: synchronized(this) {
          INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
        }
      }
    }

    /**
     * Replaces the shared instance without taking the lock and without closing the old one here;
     * passing null makes the next getInstance build a fresh database.
     */
    @JvmStatic
    fun setInstance(instance: DocuSignSdkDb?) {
      INSTANCE = instance
    }

    /**
     * Method to build database.
     *
     * @param context instance.
     */
    private fun buildDatabase(context: Context): DocuSignSdkDb =
      Room.databaseBuilder(
        context.applicationContext,
        DocuSignSdkDb::class.java, "docusignsdk.db"
      )
        .addMigrations(*migrations.toTypedArray())
        .build()
  }

  /**
   * Method to clear all data.
   */
  fun clearAllData() {
    // Runs as one Single chain: template document files are deleted first, then envelope document
    // files, then the tables are cleared, so the URIs are read while their rows still exist. If
    // any step fails, the later steps don't run and the error reaches only onError.
    templateDocumentDao().getTemplateDocumentFileURIs().flatMap { uris ->
      uris.forEach {
        // Each URI comes from the template document table, and its file is deleted before the row
        // that names it is removed.
        DSMUtils.deleteDocumentFileByUri(it)
        DSMLog.d(TAG, "Template document $it deleted")
      }

      // Returning the envelope URI query makes the next flatMap wait until every template file has
      // been handled.
      envelopeDocumentDao().getEnvelopeDocumentFileURIs()
    }.flatMap { uris ->
      uris.forEach {
        DSMUtils.deleteDocumentFileByUri(it)
        DSMLog.d(TAG, "Envelope document $it deleted")
      }

      // Wrapping clearAllTables in fromCallable makes it run inside the chain on the io scheduler;
      // Room refuses to run it on the main thread.
      Single.fromCallable { clearAllTables() }
    }.subscribeOn(Schedulers.io())
     .observeOn(AndroidSchedulers.mainThread())
     .subscribeWith(object: SingleObserver<Unit> {
      // The Disposable is not kept, so the clear can't be cancelled once started, and clearAllData
      // returns before the work finishes.
      override fun onSubscribe(d: Disposable) {
        // Do nothing.
      }

      // Runs on the main thread after both sets of files and all the tables are gone.
      override fun onSuccess(t: Unit) {
        DSMLog.d(TAG, "Database tables cleared.")
      }

      // Any failure in the chain, whether from a query, a file delete or clearAllTables, ends up
      // here and is only logged; nothing is rethrown to the caller.
      override fun onError(e: Throwable) {
        DSMLog.e(TAG, "Error deleting files and database tables", e)
      }
    })
  }
}
