/*
 * Fixed kotlin.time debounce durations for saving repository files.
 */
package ai.garrovio.tools.coroutines

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

object GarrovioRepositoryTimeouts {
    /**
     * Twelve times SAVE_FILE_DEBOUNCE's five seconds.
     */
    val SAVE_FILE_VERSION_DEBOUNCE = 1.minutes
    val SAVE_FILE_DEBOUNCE = 5.seconds
}
