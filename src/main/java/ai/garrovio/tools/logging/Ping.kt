package ai.garrovio.tools.logging

import io.github.oshai.kotlinlogging.KLogger
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/**
 * Tries block up to five times, logging each failure, and returns normally without rethrowing if
 * every attempt fails.
 */
suspend inline fun KLogger.ping(serviceName: String, block: suspend () -> Any?) {
    info { "Ping $serviceName server" }
    var delayMs = 1.seconds.inWholeMilliseconds
    val maxAttempts = 5
    val maxDelayMs = 30.seconds.inWholeMilliseconds

    repeat(maxAttempts) {
        try {
            performanceLog({ "Ping $serviceName server" }, warnThreshold = 2.seconds, logOnlyWarn = true) { block() }
            info { "Ping $serviceName server received successfully" }
            // Because ping and repeat are both inline, this return leaves ping entirely, not just
            // the current attempt.
            return // Connection successful, exit
        } catch (e: Exception) {
            error(e) { "Failed to ping $serviceName server" }
            delay(delayMs)
            // Waits run 1, 2, 4, 8, 16 seconds, so the 30-second cap isn't reached within five
            // attempts.
            delayMs = (delayMs * 2).coerceAtMost(maxDelayMs) // Exponential backoff with max delay
        }
    }
}
