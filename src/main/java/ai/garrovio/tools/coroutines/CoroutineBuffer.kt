/*
 * Holds a shared default coroutine buffer size, fixed at one.
 */
package ai.garrovio.tools.coroutines

public const val DEFAULT_COROUTINES_BUFFER: Int = 1
