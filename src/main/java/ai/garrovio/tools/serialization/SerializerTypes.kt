/*
 * Decodes JSON strings with a caller-supplied Json and strategy, logging and dropping each failure
 * instead of throwing. The single-string forms return null on failure. The Iterable form decodes
 * every line at once into a list. The Sequence form decodes lazily, so decoding and logging happen
 * only as elements are consumed.
 */
package ai.garrovio.tools.serialization

import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

private val logger = KotlinLogging.logger {}

fun <R> String.safeDecode(serializer: Json, deserializationStrategy: DeserializationStrategy<R>): R? =
    try {
        serializer.decodeFromString(deserializationStrategy, this)
    } catch (e: Exception) {
        // Only Exception subclasses are caught; the stack trace is logged and the caller gets
        // null.
        logger.error(e) { "Error while deserialization, skip: ${e.message}" }
        null
    }

/**
 * A line that decodes successfully to null is dropped, the same as a line that fails.
 */
fun <R> Iterable<String>.safeDecode(serializer: Json, deserializationStrategy: DeserializationStrategy<R>): List<R> =
    mapNotNull { line ->
        line.safeDecode(serializer, deserializationStrategy)
    }

fun <R> String.safeNullableDecode(serializer: Json, deserializationStrategy: DeserializationStrategy<R>): R? =
    try {
        serializer.decodeFromString(deserializationStrategy, this)
    } catch (e: Exception) {
        logger.error(e) { "Error while deserialization, skip: ${e.message}" }
        null
    }

/**
 * R is bound to Any, so the resulting sequence holds no nulls; a line that fails to decode is
 * skipped.
 */
fun <R : Any> Sequence<String>.safeDecode(serializer: Json, deserializationStrategy: DeserializationStrategy<R>): Sequence<R> =
    mapNotNull { line ->
        line.safeNullableDecode(serializer, deserializationStrategy)
    }

@Suppress("unused")
typealias GarrovioClientDefaultSerializer = Json
