package com.dalvoza.androidsdk.domain.db

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.room.TypeConverter

import com.dalvoza.androidsdk.core.util.DSMUtils
import com.dalvoza.androidsdk.domain.util.CustomFieldType
import com.dalvoza.androidsdk.dsmodels.DSRecipientType
import com.dalvoza.androidsdk.dsmodels.DSStampType
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.util.DownloadStatus
import com.dalvoza.androidsdk.util.EnvelopeStatus
import com.dalvoza.androidsdk.util.IpsType
import com.dalvoza.androidsdk.util.RecipientStatus
import com.dalvoza.androidsdk.util.SyncStatus
import com.google.gson.reflect.TypeToken

import java.io.ByteArrayOutputStream
import java.util.Date

// Helper Class to handle various Data Type conversions used by the Room DB
class Converters {

    // Used to convert from long type to Date type
    @TypeConverter
    fun fromLong(dateLong: Long?): Date? {
        // Dates are stored as epoch milliseconds, e.g. Date(0) becomes 0; null stays null in both
        // directions.
        return dateLong?.let { Date(it) }
    }

    // Used to convert from Date type to long type
    @TypeConverter
    fun fromDate(date: Date?): Long? {
        return date?.time
    }

    // Used to convert from Bitmap type to byte array type
    @TypeConverter
    fun fromBitmap(bitmap: Bitmap?): ByteArray? {
        if (bitmap == null) return null
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 is ignored and the pixels round-trip
        // unchanged.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    // Used to convert from byte array type to Bitmap type
    @TypeConverter
    fun fromByteArray(byteArray: ByteArray?): Bitmap? {
        if (byteArray == null) return null
        // decodeByteArray returns null when the bytes are not a decodable image, so a corrupt
        // column reads back as null.
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
    }

    // Used to convert from String type to ArrayList<String> type
    @TypeConverter
    fun fromString(value: String?): ArrayList<String>? {
        return value?.let {
            // A TypeToken carries the full generic type past erasure so Gson knows to build an
            // ArrayList of String.
            val listType = object : TypeToken<ArrayList<String>>() {}.type
            DSMUtils.getGson().fromJson<ArrayList<String>>(it, listType)
        }
    }

    // Used to convert from ArrayList<String> type to String type
    @TypeConverter
    fun fromArrayList(list: ArrayList<String>?): String? {
        // An empty list is stored as null, so it reads back as null rather than an empty list.
        return if (list.isNullOrEmpty()) null else DSMUtils.getGson().toJson(list)
    }

    // Used to convert from an EnvelopeStatus type to int type
    @TypeConverter
    fun fromEnvelopeStatus(status: EnvelopeStatus): Int {
        // Stored by ordinal: reordering or inserting constants in EnvelopeStatus changes the
        // meaning of rows already saved.
        return status.ordinal
    }

    // Used to convert from int type to an EnvelopeStatus type
    @TypeConverter
    fun toEnvelopeStatus(ordinal: Int): EnvelopeStatus {
        // An ordinal outside the range of values throws instead of returning a default.
        return EnvelopeStatus.values[ordinal]
    }

    // Used to convert from a DownloadStatus type to int type
    @TypeConverter
    fun fromDownloadStatus(status: DownloadStatus?): Int? {
        // Null maps to null; otherwise the ordinal is stored, so constant order must stay fixed.
        return status?.ordinal
    }

    // Used to convert from int type to a DownloadStatus type
    @TypeConverter
    fun toDownloadStatus(ordinal: Int?): DownloadStatus? {
        return ordinal?.let { DownloadStatus.values[it] }
    }

    // Used to convert from a SyncStatus type to int type
    @TypeConverter
    fun fromSyncStatus(status: SyncStatus?): Int? {
        return status?.ordinal
    }

    // Used to convert from int type to a SyncStatus type
    @TypeConverter
    fun toSyncStatus(ordinal: Int?): SyncStatus? {
        return ordinal?.let { SyncStatus.values[it] }
    }

    // Used to convert from a RecipientStatus type to int type
    @TypeConverter
    fun fromRecipientStatus(status: RecipientStatus?): Int? {
        return status?.ordinal
    }

    // Used to convert from int type to a RecipientStatus type
    @TypeConverter
    fun toRecipientStatus(ordinal: Int?): RecipientStatus? {
        return ordinal?.let { RecipientStatus.values[it] }
    }

    // Used to convert from a DSRecipientType type to int type
    @TypeConverter
    fun fromDSRecipientType(type: DSRecipientType): Int {
        // Same ordinal rule as EnvelopeStatus; this column is non-null, unlike the nullable enum
        // converters.
        return type.ordinal
    }

    // Used to convert from int type to a DSRecipientType type
    @TypeConverter
    fun toDSRecipientType(ordinal: Int): DSRecipientType {
        return DSRecipientType.values[ordinal]
    }

    // Used to convert from an IpsType type to int type
    @TypeConverter
    fun fromIpsType(type: IpsType?): Int? {
        return type?.ordinal
    }

    // Used to convert from int type to an IpsType type
    @TypeConverter
    fun toIpsType(ordinal: Int?): IpsType? {
        return ordinal?.let { IpsType.values[it] }
    }

    // Used to convert from a DSTabType type to int type
    @TypeConverter
    fun fromDSTabType(type: DSTabType?): Int? {
        return type?.ordinal
    }

    // Used to convert from int type to a DSTabType type
    @TypeConverter
    fun toDSTabType(ordinal: Int?): DSTabType? {
        return ordinal?.let { DSTabType.values[it] }
    }

    // Used to convert from a DSStampType type to int type
    @TypeConverter
    fun fromStampType(typeDS: DSStampType?): Int? {
        return typeDS?.ordinal
    }

    // Used to convert from int type to a DSStampType type
    @TypeConverter
    fun toStampType(ordinal: Int?): DSStampType? {
        return ordinal?.let { DSStampType.values[it] }
    }

    // Used to convert from a CustomFieldType type to int type
    @TypeConverter
    fun fromCustomFieldType(type: CustomFieldType?): Int? {
        return type?.ordinal
    }

    // Used to convert from int type to a CustomFieldType type
    @TypeConverter
    fun toCustomFieldType(ordinal: Int?): CustomFieldType? {
        return ordinal?.let { CustomFieldType.values[it] }
    }

    // Used to convert from String type to a Map<String, String> type
    @TypeConverter
    fun toMap(value: String?): Map<String, String>? {
        return value?.let {
            val mapType = object : TypeToken<Map<String, String>>() {}.type
            DSMUtils.getGson().fromJson<Map<String, String>>(it, mapType)
        }
    }

    // Used to convert from a Map<String, String> type to String type
    @TypeConverter
    fun fromMap(map: Map<String, String>?): String? {
        // As with lists, an empty map is stored as null and comes back as null.
        return if (map.isNullOrEmpty()) null else DSMUtils.getGson().toJson(map)
    }
}
