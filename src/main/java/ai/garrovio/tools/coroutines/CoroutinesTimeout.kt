/*
 * Shared default durations: two minutes for processing and one minute for database idle time.
 */
package ai.garrovio.tools.coroutines

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Generic coroutines timeout configs.
 */
public val DEFAULT_PROCESSING_TIMEOUT: Duration = 2.toDuration(DurationUnit.MINUTES)
public val DEFAULT_DB_IDLE_TIMEOUT: Duration = 1.toDuration(DurationUnit.MINUTES)
