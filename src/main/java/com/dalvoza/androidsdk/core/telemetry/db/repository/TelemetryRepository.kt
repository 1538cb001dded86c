/*
 * Wraps a telemetry event DAO in RxJava Single and Completable sources that read, cache and delete
 * stored events, and converts rows into DSMTelemetryEvent through TelemetryEventDto. The
 * isAppTelemetry flag given at construction is passed to every DAO call and stamped on every
 * cached row, so one instance only sees and changes rows of its own kind. Each method defers its
 * work inside Single.create or Completable.create, so nothing touches the DAO until subscription,
 * and every new subscription repeats the work. Exceptions thrown synchronously inside a source are
 * logged and reported as DSMTelemetryException with code 100.
 */
package com.dalvoza.androidsdk.core.telemetry.db.repository

import com.dalvoza.androidsdk.core.telemetry.db.dao.TelemetryEventDao
import com.dalvoza.androidsdk.core.telemetry.db.models.DbTelemetryEvent
import com.dalvoza.androidsdk.core.telemetry.dto.TelemetryEventDto
import com.dalvoza.androidsdk.core.telemetry.exceptions.DSMTelemetryException
import com.dalvoza.androidsdk.core.telemetry.models.DSMTelemetryEvent
import com.dalvoza.androidsdk.core.util.DSMLog
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.util.UUID

/*
* Telemetry Repository
*/
class TelemetryRepository(
    private val telemetryEventDao: TelemetryEventDao,
    private var isAppTelemetry: Boolean = false
) {
    companion object {
        /**
         * Log tag taken from the class's simple name and used by every catch block below.
         */
        private val TAG = TelemetryRepository::class.java.simpleName
    }

    /**
     * @param eventId - String
     * @return Single<DSMTelemetryEvent> non-null ( throws DSMTelemetryException )
     * Errors:
     ** Unknown error has occurred - 100
     ** Telemetry Event not found - 102
     */
    fun getEventSingle(eventId: String): Single<DSMTelemetryEvent> {
        return Single.create { emitter: SingleEmitter<DSMTelemetryEvent> ->
            try {
                // The row arrives through the DAO's own source; errors it signals go to the second
                // lambda and reach the subscriber unchanged, not wrapped as code 100, because the
                // catch below only sees exceptions thrown while calling getEvent or subscribing.
                this.telemetryEventDao.getEvent(eventId, isAppTelemetry).subscribe(
                    { dbEvent ->
                        if (dbEvent != null) emitter.onSuccess(TelemetryEventDto().getEventFromDb(dbEvent))
                        else emitter.onError(
                            DSMTelemetryException(
                                "102",
                                "Telemetry Event not found"
                            )
                        )
                    },
                    { e ->
                        emitter.onError(e)
                    })
            } catch (e: Exception) {
                // A synchronous failure is logged first and then mapped to code 100, keeping the
                // original exception's message.
                DSMLog.e(TAG, e)
                emitter.onError(
                    DSMTelemetryException(
                        "100",
                        e.message
                    )
                )
            }
        }
    }

    /**
     * @return Single<List<DSMTelemetryEvent>> non-null ( throws DSMTelemetryException )
     * Errors:
     ** Unknown error has occurred - 100
     ** Telemetry Events not found - 103
     */
    fun getAllEventsSingle(): Single<List<DSMTelemetryEvent>> {
        return Single.create { emitter: SingleEmitter<List<DSMTelemetryEvent>> ->
            try {
                // A non-null list is converted as it is, so an empty result succeeds with an empty
                // list; code 103 is sent only when the DAO emits null.
                this.telemetryEventDao.getAllEvents(isAppTelemetry).subscribe(
                    { dbTelemetryEvents ->
                        if (dbTelemetryEvents != null) emitter.onSuccess(
                            TelemetryEventDto().getEventsFromDb(
                                dbTelemetryEvents
                            )
                        )
                        else emitter.onError(
                            DSMTelemetryException(
                                "103",
                                "Telemetry Events not found"
                            )
                        )
                    },
                    { e -> emitter.onError(e) })
            } catch (e: Exception) {
                DSMLog.e(TAG, e)
                emitter.onError(DSMTelemetryException("100", e.message))
            }
        }
    }

    /**
     * @return Single<List<DSMTelemetryEvent>> non-null ( throws DSMTelemetryException )
     * Errors:
     ** Unknown error has occurred - 100
     ** Telemetry Events not found - 104
     */
    fun getBatchEventsSingle(batchLimit: Int): Single<List<DSMTelemetryEvent>> {
        return Single.create { emitter: SingleEmitter<List<DSMTelemetryEvent>> ->
            try {
                // Same flow as getAllEventsSingle, but the DAO limits the rows by batchLimit and a
                // null result is reported as 104 rather than 103.
                this.telemetryEventDao.getBatchEvents(batchLimit, isAppTelemetry).subscribe(
                    { dbTelemetryEvents ->
                        if (dbTelemetryEvents != null) emitter.onSuccess(
                            TelemetryEventDto().getEventsFromDb(
                                dbTelemetryEvents
                            )
                        )
                        else emitter.onError(
                            DSMTelemetryException(
                                "104",
                                "Telemetry Events not found"
                            )
                        )
                    },
                    { e -> emitter.onError(e) })
            } catch (e: Exception) {
                DSMLog.e(TAG, e)
                emitter.onError(DSMTelemetryException("100", e.message))
            }
        }
    }

    /**
     * @param event - DSMTelemetryEvent
     * @return Single<String> non-null ( throws DSMTelemetryException )
     * Errors:
     ** Unknown error has occurred - 100
     */
    fun cacheEventSingle(event: DSMTelemetryEvent): Single<String> {
        return Single.create { emitter: SingleEmitter<String> ->
            try {
                // The fresh UUID becomes the row's eventId and, when the event has no trace token,
                // its traceToken too: if the UUID is X and event.traceToken is null, both fields
                // store X, while a non-null token is kept as given. Because the source is
                // deferred, each subscription generates a new UUID and caches another row.
                val generatedId = UUID.randomUUID().toString()
                // A null clientContext leaves environment, site and application null in the row
                // instead of failing.
                val dbEvent = DbTelemetryEvent(
                    generatedId,
                    event.clientContext?.environment,
                    event.clientContext?.site,
                    event.clientContext?.application,
                    event.eventCategory,
                    event.eventName,
                    event.eventType,
                    event.data,
                    event.appVersion,
                    traceToken = event.traceToken ?: generatedId,
                    isAppEvent = isAppTelemetry
                )

                // cacheEvent is called directly rather than subscribed to, so the id is emitted
                // only after this call returns without throwing.
                this.telemetryEventDao.cacheEvent(dbEvent)
                emitter.onSuccess(dbEvent.eventId)
            } catch (e: Exception) {
                DSMLog.e(TAG, e)
                emitter.onError(DSMTelemetryException("100", e.message))
            }
        }
    }

    /**
     * @param eventId - String
     * @return Single<String> non-null ( throws DSMTelemetryException )
     * Errors:
     ** Unknown error has occurred - 100
     */
    fun deleteEventSingle(eventId: String): Single<String> {
        return Single.create { emitter: SingleEmitter<String> ->
            try {
                // The given id is emitted once deleteEvent returns without throwing, whether or
                // not a matching row existed.
                this.telemetryEventDao.deleteEvent(eventId, isAppTelemetry)
                emitter.onSuccess(eventId)
            } catch (e: Exception) {
                DSMLog.e(TAG, e)
                emitter.onError(DSMTelemetryException("100", e.message))
            }
        }
    }

    /**
     * @return Completable
     * Errors:
     ** Unknown error has occurred - 100
     */
    fun deleteAllEventsCompletable(): Completable {
        return Completable.create { emitter ->
            try {
                // Only rows whose app flag matches isAppTelemetry are targeted; rows of the other
                // kind are left in place.
                this.telemetryEventDao.deleteAllEvents(isAppTelemetry)
                emitter.onComplete()
            } catch (e: Exception) {
                DSMLog.e(TAG, e)
                emitter.onError(DSMTelemetryException("100", e.message))
            }
        }
    }

    /**
     * @param batchLimit - Int
     * @return Completable
     * Errors:
     ** Unknown error has occurred - 100
     */
    fun deleteBatchEventsCompletable(batchLimit: Int): Completable {
        return Completable.create { emitter ->
            try {
                // batchLimit goes straight to the DAO, which decides which rows form the batch;
                // the Completable completes as soon as that call returns.
                this.telemetryEventDao.deleteBatchEvents(batchLimit, isAppTelemetry)
                emitter.onComplete()
            } catch (e: Exception) {
                DSMLog.e(TAG, e)
                emitter.onError(DSMTelemetryException("100", e.message))
            }
        }
    }
}
