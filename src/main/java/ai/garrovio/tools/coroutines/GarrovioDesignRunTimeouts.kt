package ai.garrovio.tools.coroutines

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

// timeouts for design run and subscription management
object GarrovioDesignRunTimeouts {
    /**
     * Maximum time to wait for design scope execution
     */
    val DESIGN_SCOPE_RUN_TIMEOUT = 18.seconds

    /**
     * One second, far shorter than the 18 second DESIGN_SCOPE_RUN_TIMEOUT.
     */
    val DESIGN_SCOPE_RUN_NO_TIMEOUT = 1.seconds

    /**
     * Design runs are debounced by 200 ms.
     */
    val DESIGN_RUN_DEBOUNCE = 200.milliseconds

    /**
     * Maximum time to wait for schema discovery to complete
     */
    val WAIT_SCHEMA_TIMEOUT = 60.seconds

    /**
     * Twenty-nine seconds, set apart from the 60 second schema wait and the 59 second subscription
     * timeout.
     */
    val WAIT_PROCESSING_TIMEOUT = 29.seconds

    /**
     * Delay before retrying schema discovery.
     */
    val DESIGN_WAIT_SCHEMA_DELAY = 1.seconds

    /**
     * Maximum time to wait for subscription operations
     */
    val SUBSCRIPTION_TIMEOUT = 59.seconds
}
