/*
 * Holds the settings for GPT requests and the chat layout as a kotlinx-serializable data class,
 * where kaml writes each YamlComment as a comment above its key in YAML. Every field has a
 * default, so a key missing from the YAML falls back to that value.
 */
package ai.garrovio.tools.config

import com.charleskorn.kaml.YamlComment
import kotlinx.serialization.Serializable

/**
 * All fields are vals, so changing a setting means building a new instance, for example with
 * copy(maxTokensSent = 30_000).
 */
@Serializable
data class GPTConfig(
    @YamlComment("Model of GPT to use")
    val generalModel: String = "gpt-5.4",

    @YamlComment("Model of GPT for WebSearch to use")
    val webSearchModel: String = "gpt-5.4-mini",

    @YamlComment("Constraint to spend not more than this number of tokens")
    val maxTokensInAnswer: Int = 4000,

    @YamlComment("Constraint to send not more than this number of tokens`")
    val maxTokensSent: Int = 60_000,

    @YamlComment("Constraint to divide one request in no more than this number of parallel requests")
    val maxNumberOfParallelRequests: Int = 2,

    @YamlComment("AI Assistant chat temperature")
    val chatTemperature: Double = 0.0,

    @YamlComment("Temperature for generating data or SQL")
    val generationTemperature: Double = 0.0,

    @YamlComment("Temperature for generating nodes")
    val nodesGenerationTemperature: Double = 0.6,

    @YamlComment("Should new messages in the chat appear on top")
    val newMessagesAtTheTop: Boolean = false,

    @YamlComment("Position of the chat input textarea")
    val inputAtTheBottom: Boolean = false,

    @YamlComment("Constraint to rerun failed request not more than this number")
    val maxNumberOfAttemptedReruns: Int = 1,

    @YamlComment("Constraint to limit number of rows of data necessary in SQL generation in AI Table Node.")
    val maxDataInSQLGenerationContext: Int = 1,
) {
    /**
     * This property has no backing field, so kotlinx.serialization skips it and it never appears
     * in YAML. It returns generalModel on each read and never webSearchModel.
     */
    val model: String get() = generalModel
}
