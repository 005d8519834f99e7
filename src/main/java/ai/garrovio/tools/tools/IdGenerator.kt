/*
 * Produces string ids. Subclasses supply random ids, and the base class hashes either a seed or a
 * fresh id with SHA-1 and returns the digest as Base64.
 */
package ai.garrovio.tools.tools

import korlibs.crypto.SHA1
import java.util.UUID

sealed class IdGenerator {
    abstract fun generateId(): String
    /**
     * The same seed always yields the same id.
     */
    open fun generateIdBySeed(seed: String): String =
        SHA1.digest(seed.encodeToByteArray()).base64

    fun generateRandomBase64(): String =
        SHA1.digest(
            generateId().encodeToByteArray()
        ).base64
}

/**
 * Ids are the text of a random UUID.
 */
object UuidIdGenerator : IdGenerator() {
    override fun generateId(): String = UUID.randomUUID().toString()
}
