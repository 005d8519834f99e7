package ai.garrovio.tools.coroutines

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * File operation timeouts and cache durations.
 * Handles file links, downloads and system file loading.
 */
object GarrovioFileTimeouts {
    /**
     * Duration for caching file links.
     */
    val FILE_LINKS_CACHE_TIMEOUT = 15.seconds

    /**
     * Maximum time to wait for file download operations to complete
     */
    val FILE_FETCH_TIMEOUT = 10.seconds

    /**
     * Maximum time to wait for system file loading operations
     */
    val SYSTEM_FILES_LOAD_TIMEOUT = 10.minutes
}
