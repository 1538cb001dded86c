/*
 * Converts stored DbTelemetryEvent rows back into DSMTelemetryEvent models, one at a time or as a
 * list. It holds no state, so creating a new instance per call, as the repository does, behaves
 * the same as reusing one.
 */
package com.dalvoza.androidsdk.core.telemetry.dto

import com.dalvoza.androidsdk.core.telemetry.db.models.DbTelemetryEvent
import com.dalvoza.androidsdk.core.telemetry.models.DSMClientContext
import com.dalvoza.androidsdk.core.telemetry.models.DSMTelemetryEvent
import java.util.ArrayList

/*
* Telemetry data transfer objects utility class
*/
class TelemetryEventDto {
    /**
     * @param dbTelemetryEvent - DbTelemetryEvent
     * @return DSMTelemetryEvent
     */
    fun getEventFromDb(
        dbTelemetryEvent: DbTelemetryEvent
    ): DSMTelemetryEvent {
        // Environment, site and application are regrouped into a DSMClientContext. The row's
        // eventId and app flag are not carried over, so the model cannot tell which row it came
        // from.
        return DSMTelemetryEvent(
            DSMClientContext(
                dbTelemetryEvent.environment,
                dbTelemetryEvent.site,
                dbTelemetryEvent.application
            ),
            dbTelemetryEvent.eventCategory,
            dbTelemetryEvent.eventName,
            dbTelemetryEvent.eventType,
            dbTelemetryEvent.data,
            dbTelemetryEvent.appVersion,
            dbTelemetryEvent.traceToken
        )
    }

    /**
     * @param dbTelemetryEvents - List<DbTelemetryEvent>
     * @return List<DSMTelemetryEvent>
     */
    fun getEventsFromDb(
        dbTelemetryEvents: List<DbTelemetryEvent>
    ): List<DSMTelemetryEvent> {
        // The output keeps the input's order and length; an empty input gives an empty list.
        val events = ArrayList<DSMTelemetryEvent>()
        for (dbEvent in dbTelemetryEvents) {
            events.add(getEventFromDb(dbEvent))
        }
        return events
    }
}
