package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.formatCauseChain
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/** Reflective loader for adapter singletons (`INSTANCE` field). */
object AdapterObjectLoader {

    private fun discoveryFailure(
        className: String,
        message: String,
        cause: String,
    ): TelemetryMetric.AdapterDiscoveryFailure =
        TelemetryMetric.AdapterDiscoveryFailure(
            className,
            TelemetryError(CloudXErrorCode.INTERNAL_ERROR.code, message, cause),
        )

    /**
     * Reads the `INSTANCE` field of [className].
     *
     * Returns null when the class is absent, otherwise a success or a failure describing
     * why the singleton could not be reached.
     */
    private fun loadInstance(className: String): CXResult<Any>? =
        try {
            // get(null) reads a static field, where a Kotlin object keeps its singleton. A null
            // value counts as a failure, not as absence.
            Class.forName(className)
                .getField("INSTANCE")
                .get(null)
                ?.toSuccess()
                ?: CloudXErrorCode.INTERNAL_ERROR.toFailure("null INSTANCE")
        } catch (e: LinkageError) {
            // LinkageError is an Error, not an Exception, so the final catch would not see it. It
            // covers a class that is present but cannot be linked or initialised.
            CloudXErrorCode.INTERNAL_ERROR.toFailure("link failure", e)
        } catch (e: ClassNotFoundException) {
            // Adapter not on the classpath.
            null
        } catch (e: NoSuchFieldException) {
            CloudXErrorCode.INTERNAL_ERROR.toFailure("missing INSTANCE field", e)
        } catch (e: Exception) {
            // This must stay last. ClassNotFoundException and NoSuchFieldException are Exceptions,
            // so they would otherwise be caught here.
            CloudXErrorCode.INTERNAL_ERROR.toFailure("unexpected failure", e)
        }

    /**
     * Loads an adapter singleton by reading its `INSTANCE` field.
     *
     * Returns null when the class is absent (logged at debug level). Returns null and,
     * when [tracker] is given, emits a [TelemetryMetric.AdapterDiscoveryFailure] when the
     * class could not be turned into its singleton.
     */
    fun load(
        className: String,
        logger: CloudXLogger,
        tracker: MetricsTelemetryTracker? = null,
    ): Any? {
        val result = loadInstance(className)
        // An absent class is expected. It is logged at debug level only and never sent to
        // telemetry.
        if (result == null) {
            logger.d("Adapter object not found: $className")
            return null
        }

        return when (result) {
            is CXResult.Success -> result.value
            is CXResult.Failure -> {
                val error = result.error
                logger.e("Adapter object ${error.message}: $className", error.cause)
                // Telemetry is sent only when a tracker is given, and the default is none.
                tracker?.track(
                    discoveryFailure(className, error.message, error.cause.formatCauseChain())
                )
                null
            }
        }
    }
}
