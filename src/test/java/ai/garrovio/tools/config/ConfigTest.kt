/*
 * Tests decoding a Config from partial YAML, where missing sections and keys take their defaults.
 * It then pushes the config into GarrovioConfig and reads it back. It also writes the config out
 * as YAML with field comments and decodes it again. A second test covers how StatusCodeRange text
 * parses.
 */
package ai.garrovio.tools.config

import com.charleskorn.kaml.Yaml
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ConfigTest {
    @Test
    fun `partial yaml loads with defaults and round trips`() {
        // The text leaves out cache and github.baseBranch, so both must come from defaults.
        val text = """
            appVariant: Tomat
            github:
              oauthToken: token
              repositoryName: user/repository
            gpt:
              generalModel: model-1
        """.trimIndent()
        val config = Yaml.default.decodeFromString(Config.serializer(), text)
        assertEquals(AppVariants.Tomat, config.appVariant)
        assertEquals(CacheConfig(), config.cache)
        assertEquals("master", config.github.baseBranch)
        // A token plus a repository name counts as configured, and the default GithubConfig does
        // not.
        assertTrue(config.github.isConfigured())
        assertFalse(GithubConfig().isConfigured())
        // The YAML key generalModel is read back through gpt.model.
        assertEquals("model-1", config.gpt.model)

        // setConfig followed by toConfigClass must give an equal Config, so the global holder
        // keeps every field.
        GarrovioConfig.setConfig(config)
        assertEquals(config, GarrovioConfig.toConfigClass())

        val encoded = Yaml.default.encodeToString(Config.serializer(), config)
        // The encoded text carries field description comments, and decoding it again gives an
        // equal config.
        assertTrue("# Allow work with RecipeNode" in encoded)
        assertTrue("# Model of GPT to use" in encoded)
        assertEquals(config, Yaml.default.decodeFromString(Config.serializer(), encoded))
    }

    @Test
    fun `status code ranges`() {
        // "200..299" includes both ends, and a single number is a one-value range. Non-numeric
        // text throws IllegalStateException, both when built directly and when the range arrives
        // through JSON.
        val range = StatusCodeRange("200..299")
        assertTrue(200 in range && 299 in range)
        assertFalse(300 in range || 199 in range)
        assertTrue(404 in StatusCodeRange("404"))
        assertFalse(405 in StatusCodeRange("404"))
        assertFailsWith<IllegalStateException> { StatusCodeRange("abc") }
        assertFailsWith<IllegalStateException> { Json.decodeFromString(StatusCodeRange.serializer(), """{"range":"1..x"}""") }
    }
}
