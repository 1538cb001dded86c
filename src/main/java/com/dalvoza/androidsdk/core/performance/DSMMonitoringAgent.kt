package com.dalvoza.androidsdk.core.performance

import android.content.Context

import com.dalvoza.androidsdk.core.DSMCore
import com.dalvoza.androidsdk.core.exceptions.DSMCoreException
import com.dalvoza.androidsdk.core.util.DSISharedPreferences

/** This class is used to calculate the time taken for execution of a method. */
class DSMMonitoringAgent {
    /** The internal map which contains the start and stop time for each class method. */
    private val performanceMap = hashMapOf<Long, Performance>()

    /**
     * Method is called at the start of every class method to cache the current time.
     *
     * @param className The simple class name in which the method is present
     * @param methodName The method name whose execution time is to be calculated
     * @return A unique key composed of className, methodName and current time
     */
    @Throws(DSMCoreException::class)
    fun preProcess(className: String?, methodName: String?): Long? {
        val context: Context = DSMCore.getInstance().context
        val isPerformanceMonitoringEnabled: Boolean =
            DSISharedPreferences(context).enablePerformanceMonitoring
        if (isPerformanceMonitoringEnabled) {
            val performance = Performance()
            // 1. Set start time
            performance.startTime = System.currentTimeMillis()
            // 2. Set Simple class name, method name
            performance.className = className
            performance.methodName = methodName
            // 3. Generate a unique key for the current execution of the method
            val uniqueId: Long =
                performance.className.hashCode().toLong() +
                    performance.methodName.hashCode() +
                    performance.startTime
            // 4. Cache performance object
            performanceMap[uniqueId] = performance
            // Key is the sum of both name hash codes and the start time in ms, so the same class
            // and method started in the same millisecond give the same key, and the later entry
            // replaces the earlier one.
            return uniqueId
        }
        // Null when monitoring is disabled; postProcess ignores a null id.
        return null
    }

    /**
     * Method is called at the end of every class method to cache the current time.
     *
     * @param performanceId Unique key composed of className, methodName and current time
     */
    @Throws(DSMCoreException::class)
    fun postProcess(performanceId: Long?) {
        val context: Context = DSMCore.getInstance().context
        val isPerformanceMonitoringEnabled: Boolean =
            DSISharedPreferences(context).enablePerformanceMonitoring
        // The setting is read again here, so turning monitoring off between preProcess and
        // postProcess means no metric is cached.
        if (isPerformanceMonitoringEnabled) {
            if (performanceId != null) {
                // Unknown ids, including ones dropped by clear(), are ignored. The entry stays in
                // the map after its metric is cached; only clear() removes entries.
                if (performanceMap.containsKey(performanceId)) {
                    // 1. Get the Performance object for the current execution of the method
                    val performance = performanceMap[performanceId]
                    if (performance != null) {
                        // 2. Set end time
                        performance.endTime = System.currentTimeMillis()
                        // Metric name has the form "ClassName.methodName".
                        val metric: String = performance.className + "." + performance.methodName
                        // 3. Cache this metric
                        DSMCore.getInstance()
                            .telemetryDelegate
                            .cachePerformanceMetricsEvent(
                                metric,
                                performance.startTime,
                                performance.endTime
                            )
                    }
                }
            }
        }
    }

    /**
     * Drops all pending start times, so a postProcess for an id issued before this call caches
     * nothing.
     */
    fun clear() {
        performanceMap.clear()
    }

    class Performance {

        /** The method start time in milliseconds. */
        var startTime: Long = 0

        /** The method end time in milliseconds. */
        var endTime: Long = 0

        /** The simple class name in which the method is present. */
        var className: String? = null

        /** The method name whose execution time is to be calculated. */
        var methodName: String? = null
    }
}
