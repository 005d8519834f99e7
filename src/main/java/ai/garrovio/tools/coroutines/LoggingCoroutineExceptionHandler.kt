/*
 * Creates a coroutine exception handler that writes an uncaught coroutine failure to the given
 * logger. Each message is tagged with the coroutine's name, which prints as null when the context
 * has no CoroutineName.
 */
package ai.garrovio.tools.coroutines

import io.github.oshai.kotlinlogging.KLogger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

public fun LoggingCoroutineExceptionHandler(exceptionLogger: KLogger): CoroutineExceptionHandler =
	object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
		CoroutineExceptionHandler {
		override fun handleException(context: CoroutineContext, exception: Throwable) {
			// Suppressed exceptions are logged first, each with its own throwable attached, before
			// the main failure.
			exception.suppressedExceptions.forEach { error ->
				exceptionLogger.error(error) {
					"${context[CoroutineName]?.name}: Suppressed coroutine exception($error)"
				}
			}
			// The stack trace goes into the message text here, and the next call logs the same
			// exception as an attached throwable.
			exceptionLogger.error {
				"Coroutine(${context[CoroutineName]?.name}) exception: \n${exception.stackTraceToString()}"
			}

			exceptionLogger.error(exception) {
				"${context[CoroutineName]?.name}: Unhandled Exception($exception) in coroutine"
			}
		}
	}
