/*
 * Carries five Double summary figures as one immutable value with equality.
 */
package ai.garrovio.tools.tools

data class AppDoubleStatistics(
    val sum: Double,
    val avg: Double,
    val median: Double,
    val mode: Double,
    val standardDeviation: Double,
)
