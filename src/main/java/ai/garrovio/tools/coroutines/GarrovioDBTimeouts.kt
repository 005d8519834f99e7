package ai.garrovio.tools.coroutines

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

// timeouts for database operations and connections
object GarrovioDBTimeouts {
    /**
     * Maximum time to wait for external database queries to complete
     */
    val EXTERNAL_DB_QUERY_TIMEOUT = 10.minutes

    /**
     * Ten minutes, the same as EXTERNAL_DB_QUERY_TIMEOUT, but kept separate so data fetching can
     * be tuned apart from queries.
     */
    val EXTERNAL_DB_DATA_FETCH_TIMEOUT = 10.minutes

    /**
     * Maximum time to wait for initial cache creation and refresh.
     */
    val CONNECTORS_CACHE_TIMEOUT = 10.minutes

    /**
     * Maximum time to wait for acquiring a connection from the connection pool.
     */
    val POOL_CONNECTION_ACQUIRE = 5.seconds
}
