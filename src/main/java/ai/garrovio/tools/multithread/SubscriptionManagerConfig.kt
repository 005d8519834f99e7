/*
 * Holds one mutable shared default subscription timeout, taken from GarrovioDesignRunTimeouts.
 */
package ai.garrovio.tools.multithread

import ai.garrovio.tools.coroutines.GarrovioDesignRunTimeouts
import kotlin.time.Duration

object SubscriptionManagerConfig {
    var defaultSubscriptionTimeout: Duration = GarrovioDesignRunTimeouts.SUBSCRIPTION_TIMEOUT
}
