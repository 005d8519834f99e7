package ai.garrovio.tools.coroutines

import kotlin.time.Duration.Companion.minutes

// timeouts for general application operations and lifecycle management
object GarrovioApplicationTimeouts {
    /**
     * Maximum time to wait during startup.
     */
    val STARTUP_WAIT = 1.minutes
}
