/*
 * Fixed kotlin.time timeouts for sync server connection and data fetch.
 */
package ai.garrovio.tools.coroutines

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

object GarrovioSyncServerDataTimeouts {
    /**
     * Thirty times the 20-second connection timeout.
     */
    val SYNC_DATA_FETCH_TIMEOUT = 10.minutes
    val SYNC_SERVER_CONNECTION_TIMEOUT = 20.seconds
}
