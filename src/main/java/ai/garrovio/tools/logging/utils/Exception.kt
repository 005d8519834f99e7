/*
 * Logs a failure at a level chosen by its kind, and cancellations are logged without the exception
 * object.
 */
package ai.garrovio.tools.logging.utils

import io.github.oshai.kotlinlogging.KLogger

import java.util.concurrent.CancellationException

internal fun KLogger.logCancellationException(
    e: Throwable,
    cancellationMessage: () -> String,
    exceptionMessage: () -> String,
) {
    when (e) {
        is CancellationException -> when (e.message?.contains("Channel was cancelled") == true) {
            true -> info(cancellationMessage)
            false -> debug(cancellationMessage)
        }
        else -> error(e, exceptionMessage)
    }
}
