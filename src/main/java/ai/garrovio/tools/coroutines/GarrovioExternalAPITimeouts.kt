package ai.garrovio.tools.coroutines

import kotlin.time.Duration.Companion.minutes

// timeouts for external API calls
object GarrovioExternalAPITimeouts {
    /**
     * Maximum time to wait for external API calls to complete
     */
    val EXTERNAL_API_TIMEOUT = 5.minutes
}
