/*
 * Holds CSV cell-size and column-count limits read from YAML; omitted keys keep their defaults of
 * 65536 and 512.
 */
package ai.garrovio.tools.config

import com.charleskorn.kaml.YamlComment
import kotlinx.serialization.Serializable

@Serializable
data class CSVConfig(
    @YamlComment("Maximum number of symbols in csv file cell to process (default: 65536)")
    val maxSymbols: Int = 65536,
    @YamlComment("Maximum number of columns in csv file to process (default: 512)")
    val maxColumns: Int = 512
)
