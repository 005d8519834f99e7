/*
 * Plain enum of two application variants, without serialization support.
 */
package ai.garrovio.tools.config

enum class AppVariants {
    Tomat,
    Tabula,
}
