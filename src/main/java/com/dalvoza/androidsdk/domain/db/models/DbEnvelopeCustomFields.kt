package com.dalvoza.androidsdk.domain.db.models

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.dalvoza.androidsdk.domain.util.CustomFieldType

import java.util.ArrayList

/**
 * Each row belongs to one DbEnvelope, and deleting that envelope cascades to its fields. The
 * unique index rejects a second row with the same envelopeId and fieldId.
 */
@Entity(
    tableName = "envelopeCustomFields",
    foreignKeys = [
        ForeignKey(
            entity = DbEnvelope::class,
            parentColumns = ["envelopeId"],
            childColumns = ["envelopeId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["envelopeId", "fieldId"], unique = true)
    ]
)
data class DbEnvelopeCustomFields(

    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    var envelopeId: String,
    var type: CustomFieldType,
    var fieldId: Long,
    var name: String,
    var show: Boolean? = null,
    var required: Boolean? = null,
    var value: String,
    var configurationType: String? = null,
    var listItems: ArrayList<String>? = null,
) {
    companion object {
        /**
         * These match the column names Room derives from the id and fieldId properties.
         */
        const val ENVELOPE_CUSTOM_FIELD_ID_PK_COLUMN_NAME = "id"
        const val ENVELOPE_CUSTOM_FIELD_ID = "fieldId"
    }
}
