/*
 * Runs a block and logs any Throwable it throws, errors included, at error level instead of
 * rethrowing it.
 */
package ai.garrovio.tools.logging.utils

import io.github.oshai.kotlinlogging.KLogger

inline fun KLogger.catch(comment: () -> String, action: () -> Unit) {
    try {
        action()
    } catch (e: Throwable) {
        val commentValue = comment()
        // A blank comment leaves just "Catch".
        val sfx = if (commentValue.isBlank()) "" else ": $commentValue"
        error(e) { "Catch$sfx" }
    }
}

inline fun KLogger.catch(action: () -> Unit) {
    catch({ "" }, action)
}
