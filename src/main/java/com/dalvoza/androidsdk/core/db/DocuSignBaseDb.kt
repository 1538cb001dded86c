/*
 * Abstract Room database whose only exposed data access object handles telemetry events.
 */
package com.dalvoza.androidsdk.core.db

import androidx.room.RoomDatabase
import com.dalvoza.androidsdk.core.telemetry.db.dao.TelemetryEventDao

abstract class DocuSignBaseDb: RoomDatabase() {
    abstract fun telemetryEventDao(): TelemetryEventDao
}
