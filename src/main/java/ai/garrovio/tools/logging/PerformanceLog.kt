package ai.garrovio.tools.logging

import io.github.oshai.kotlinlogging.KLogger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue

/**
 * Measures suspending function execution and logs the elapsed [Duration]: at warn level when it exceeds
 * [warnThreshold], otherwise at debug level unless [logOnlyWarn] is set.
 */
suspend inline fun <T> KLogger.performanceLogSuspend(
    noinline message: (Duration) -> String = { duration -> "Function took $duration" },
    warnThreshold: Duration = 100.milliseconds,
    logOnlyWarn: Boolean = false,
    block: suspend () -> T,
): T {
    val (returnValue, duration) = measureTimedValue {
        // If block throws, the exception propagates and no duration is logged.
        block.invoke()
    }
    logDuration(message, duration, logOnlyWarn, warnThreshold)

    return returnValue
}

/**
 * Measures synchronous function execution and logs the elapsed [Duration]: at warn level when it exceeds
 * [warnThreshold], otherwise at debug level unless [logOnlyWarn] is set.
 */
inline fun <T> KLogger.performanceLog(
    noinline message: (Duration) -> String = { duration -> "Function took $duration" },
    warnThreshold: Duration = 100.milliseconds,
    logOnlyWarn: Boolean = true,
    block: () -> T,
): T {
    val (returnValue, duration) = measureTimedValue {
        block.invoke()
    }
    logDuration(message, duration, logOnlyWarn, warnThreshold)

    return returnValue
}

/**
 * Must stay public because the public inline functions above call it.
 */
inline fun KLogger.logDuration(
    noinline message: (Duration) -> String,
    duration: Duration,
    logOnlyWarn: Boolean,
    warnThreshold: Duration
) {
    // Strictly greater: a run exactly equal to warnThreshold, e.g. 100ms against the 100ms
    // default, is not a warning and falls to the debug branch.
    if (duration > warnThreshold) {
        warn { message(duration) }
    } else if (!logOnlyWarn) {
        // Only debug is skipped by logOnlyWarn; the lambda form defers building the message until
        // the level is enabled.
        debug { message(duration) }
    }
}
