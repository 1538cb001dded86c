/*
 * Room entity for one selectable option of a list tab in an envelope.
 */
package com.dalvoza.androidsdk.domain.db.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * No foreign key is declared, so a cascade does not remove these rows. The unique index allows
 * each text only once per tab within an envelope.
 */
@Entity(
    tableName = "envelopeTabListItem",
    indices = [
        Index(value = ["envelopeId", "tabIdUuid", "text"], unique = true),
        Index(value = ["envelopeId"]),
        Index(value = ["tabIdUuid"])
    ]
)
data class DbEnvelopeTabListItem(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    var envelopeId: String,
    var tabIdUuid: String,
    var text: String,
    var value: String,
    var selected: Boolean
) {
    companion object {
        const val ENVELOPE_TAB_LIST_TEXT = "text"
    }
}
