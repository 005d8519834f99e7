/*
 * Read-through helpers over a cache4k Cache: each looks up the key, runs the loader on a miss, and
 * stores the result. tryPut ignores a ConcurrentModificationException. The NonBlocking forms react
 * to that exception by running the loader again and retrying the put. The Nullable forms never
 * store null, so a null result is reloaded on the next call.
 */
package ai.garrovio.tools.tools

import ai.garrovio.tools.logging.utils.catch
import io.github.reactivecircus.cache4k.Cache
import java.util.ConcurrentModificationException

inline fun <Key: Any, Value: Any> Cache<in Key, Value>.getOrPut(key: Key, giveUp: Boolean = false, loader: () -> Value) : Value {
    // When giveUp is true, the cache is neither read nor written.
    if (giveUp) {
        return loader()
    }

    val cachedValue = get(key)
    return if (cachedValue != null) {
        cachedValue
    } else {
        // There is no lock: two callers that miss on the same key may both run the loader, and the
        // later put wins.
        val value = loader()
        tryPut(key, value)
        value
    }
}

fun <Key: Any, Value: Any> Cache<in Key, Value>.tryPut(key: Key, value: Value) =
    try {
        put(key, value)
    } catch (_: java.util.ConcurrentModificationException) {
        // concurrent writes are ignored, the value is simply not cached
    }

inline fun <Key: Any, Value: Any> Cache<in Key, Value>.getNonBlocking(key: Key, loader: () -> Value): Value {
    return try {
        (get(key) ?: run {
            val value = loader()
            put(key, value)
            value
        }).also {
            // This is logged on hits and misses alike, because also runs after either branch.
            CacheLogger.logger.debug { "Get from cache: $key" }
        }
    } catch (_: ConcurrentModificationException) {
        // If put threw after a miss, the loader runs a second time here for the same key.
        val value = loader()
        CacheLogger.logger.catch({ "Cache put failed" }) {
            put(key, value)
        }

        value
    }
}

/**
 * Unlike the NonBlocking forms, this does not handle ConcurrentModificationException, so any
 * exception thrown by get or put reaches the caller.
 */
suspend inline fun <Key: Any, Value: Any> Cache<in Key, Value>.getNullable(key: Key, loader: suspend () -> Value?): Value? {
    get(key)?.let { return it }

    val loaded = loader()
    // A null result is returned without being stored, so every call loads again until a value
    // appears.
    if (loaded != null) {
        put(key, loaded)
    }

    return loaded
}

inline fun <Key: Any, Value: Any> Cache<in Key, Value>.getNonBlockingNullable(key: Key, loader: () -> Value?): Value? {
    return try {
        (get(key) ?: run {
            val value = loader()
            if (value != null) {
                put(key, value)
            }
            value
        }).also {
            CacheLogger.logger.debug { "Get from cache: $key" }
        }
    } catch (_: ConcurrentModificationException) {
        val value = loader()
        CacheLogger.logger.catch({ "Cache put failed" }) {
            if (value != null) {
                put(key, value)
            }
        }

        value
    }
}
