package com.dalvoza.androidsdk.core.telemetry.workers

import android.content.Context
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.telemetry.db.dao.TelemetryEventDao
import com.dalvoza.androidsdk.core.telemetry.db.repository.TelemetryRepository
import com.dalvoza.androidsdk.core.telemetry.rest.service.TelemetryService
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.core.util.Generated
import io.reactivex.Completable
import io.reactivex.Single

// Excluded from code coverage.
@Generated
open class TelemetryWorker(context: Context, workerParameters: WorkerParameters) : RxWorker(context, workerParameters) {

    companion object {
        const val TELEMETRY_WORKER_ID = "TELEMETRY_WORKER_ID"
        private const val TAG: String = "TelemetryWorker"
    }

    override fun createWork(): Single<Result> {
        return Single.create { emitter ->
            try {
                val dao: TelemetryEventDao? =
                    DSMCore.getInstance().docuSignBaseDb?.telemetryEventDao()

                if (dao != null) {
                    val instrumentationKey = inputData.getString("InstrumentationKey")
                    val isAppEvent = inputData.getBoolean("IsAppEvent", false)
                    val repository = TelemetryRepository(dao, isAppEvent)

                    repository.getBatchEventsSingle(20)
                        .flatMapCompletable { events ->
                            if (events.isEmpty()) {
                                DSMLog.d(TAG, "Telemetry Events not found")
                                emitter.onSuccess(Result.success())
                                Completable.complete()
                            } else {
                                val telemetryService = TelemetryService()
                                telemetryService.sendTelemetry(
                                    telemetryService.getHeaders(instrumentationKey),
                                    telemetryService.getBody(events)
                                )
                            }
                        }
                        .doOnComplete {
                            repository.deleteBatchEventsCompletable(20)
                                .subscribe( {
                                    emitter.onSuccess(Result.success())
                                }, {
                                    DSMLog.e(TAG, it)
                                    emitter.onError(it)
                                } )
                        }
                        .subscribe({
                            // telemetry event sent
                        }) {
                            DSMLog.e(TAG, it)
                            emitter.onError(it)
                        }

                } else {
                    emitter.onSuccess(Result.failure())
                }

            } catch (e: Exception) {
                DSMLog.e(TAG, e)
                emitter.onError(e)
            }
        }
    }
}
