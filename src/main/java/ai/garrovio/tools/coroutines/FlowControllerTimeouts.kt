/*
 * Groups flow controller timeout durations; the node state fetch timeout is one minute.
 */
package ai.garrovio.tools.coroutines

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Generic coroutines timeout configs.
 */
public object FlowControllerTimeouts {
	val FETCH_NODE_STATE_TIMEOUT: Duration = 1.toDuration(DurationUnit.MINUTES)
}
