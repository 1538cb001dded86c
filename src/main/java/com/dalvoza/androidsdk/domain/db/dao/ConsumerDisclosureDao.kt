/*
 * Stores consumer disclosure rows through Room as one flat table with no key filter. Insert
 * replaces a row on key conflict, the read returns every row, and the delete empties the table, so
 * clearing and then inserting leaves exactly one row.
 */
package com.dalvoza.androidsdk.domain.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import com.dalvoza.androidsdk.domain.db.migration.MigrationConstants.Companion.CONSUMER_DISCLOSURE_TABLE_NAME
import com.dalvoza.androidsdk.domain.db.models.DbConsumerDisclosure
import io.reactivex.Single

@Dao
interface ConsumerDisclosureDao {
    @Insert(onConflict = REPLACE)
    fun insertConsumerDisclosure(consumerDisclosure: DbConsumerDisclosure)

    /**
     * The Single emits an empty list, not an error, when the table has no rows.
     */
    @Query("SELECT * FROM $CONSUMER_DISCLOSURE_TABLE_NAME")
    fun getConsumerDisclosure(): Single<List<DbConsumerDisclosure>>

    /**
     * Runs synchronously on the calling thread and removes all rows.
     */
    @Query("DELETE FROM $CONSUMER_DISCLOSURE_TABLE_NAME")
    fun deleteConsumerDisclosure()
}
