/*
 * Tests the cache4k extension helpers and UuidIdGenerator. A counter shows when a loader actually
 * runs, and the get call shows what was stored afterwards.
 */
package ai.garrovio.tools.tools

import io.github.reactivecircus.cache4k.Cache
import kotlinx.coroutines.runBlocking
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

class ToolsTest {
    @Test
    fun `the loader runs on a miss only`() {
        val cache = Cache.Builder<String, String>().build()
        var loads = 0
        // Trace: this miss loads (1), the next call hits, giveUp loads (2), the non-blocking call
        // hits, and key "n" misses (3).
        assertEquals("v", cache.getOrPut("k") { loads++; "v" })
        assertEquals("v", cache.getOrPut("k") { loads++; "w" })
        // With giveUp the loader runs even on a hit and its value is returned, yet the next read
        // still sees "v".
        assertEquals("fresh", cache.getOrPut("k", giveUp = true) { loads++; "fresh" })
        assertEquals("v", cache.getNonBlocking("k") { loads++; "w" })
        assertEquals("n", cache.getNonBlocking("n") { loads++; "n" })
        assertEquals("n", cache.get("n"))
        assertEquals(3, loads)
    }

    @Test
    fun `nulls are never stored`() = runBlocking {
        val cache = Cache.Builder<String, String>().build()
        var loads = 0
        // A null result is not cached, so the loader runs again on the next call for "k".
        assertNull(cache.getNullable("k") { loads++; null })
        assertNull(cache.getNonBlockingNullable("k") { loads++; null })
        assertEquals(2, loads)
        assertEquals("v", cache.getNullable("k") { "v" })
        // After "v" was stored, this is a hit, so the loader does not run and loads stays 2.
        assertEquals("v", cache.getNonBlockingNullable("k") { loads++; null })
        assertEquals("w", cache.getNonBlockingNullable("w") { "w" })
        assertEquals("w", cache.get("w"))
        assertEquals(2, loads)
    }

    @Test
    fun `ids by seed are stable and random ids differ`() {
        // The same seed must give the same id, and different seeds must give different ids.
        assertEquals(UuidIdGenerator.generateIdBySeed("seed"), UuidIdGenerator.generateIdBySeed("seed"))
        assertNotEquals(UuidIdGenerator.generateIdBySeed("seed"), UuidIdGenerator.generateIdBySeed("other"))
        assertNotEquals(UuidIdGenerator.generateRandomBase64(), UuidIdGenerator.generateRandomBase64())
        // UUID.fromString throws on text that is not a UUID, which fails the test.
        UUID.fromString(UuidIdGenerator.generateId())
    }
}
