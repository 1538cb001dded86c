package com.dalvoza.androidsdk.domain.db.migration

import android.database.Cursor

/**
 * Reads a nullable column of an old row by name, so a copied row keeps NULL where a plain
 * getInt or getFloat would read 0.
 */
internal fun Cursor.getIntOrNull(columnName: String): Int? =
    getColumnIndex(columnName).let { if (isNull(it)) null else getInt(it) }

internal fun Cursor.getFloatOrNull(columnName: String): Float? =
    getColumnIndex(columnName).let { if (isNull(it)) null else getFloat(it) }
