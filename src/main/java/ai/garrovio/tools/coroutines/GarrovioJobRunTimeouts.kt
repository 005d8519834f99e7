/*
 * Holds fixed kotlin.time Duration constants used as limits and intervals for job runs.
 */
package ai.garrovio.tools.coroutines

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

object GarrovioJobRunTimeouts {
    val JOB_RUN_TIMEOUT = 8.hours
    val JOB_RUN_WAIT_SOURCE_TIMEOUT = 1.minutes
    val JOB_RUN_PING = 30.seconds
    /**
     * Spans four JOB_RUN_PING intervals of 30 seconds.
     */
    val JOB_RUN_PING_TIMEOUT = 2.minutes
}
