/*
 * A public logger that the public inline cache helpers can reference.
 */
package ai.garrovio.tools.tools

import io.github.oshai.kotlinlogging.KotlinLogging

object CacheLogger {
    val logger = KotlinLogging.logger { }
}
