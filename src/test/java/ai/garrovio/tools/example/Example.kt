/*
 * Calls the library from a plain main. It decodes a two-key YAML config and installs it globally,
 * then looks for a free child place next to one taken box. It parses a CSV list, one date in the
 * default format and one date that is not, then sends three numbers through a SelfRecoverFlow. At
 * the end it stops the flow's work by ending its lifetime and cancelling its scope.
 */
package ai.garrovio.tools.example

import ai.garrovio.tools.canvas.Box
import ai.garrovio.tools.canvas.GRID_SIZE
import ai.garrovio.tools.canvas.INITIAL_NODE_POSITION
import ai.garrovio.tools.canvas.NODE_SIZE
import ai.garrovio.tools.canvas.PositionSearch
import ai.garrovio.tools.config.Config
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.csv.parseCSVList
import ai.garrovio.tools.datetime.parseDate
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.multithread.SelfRecoverFlow
import com.charleskorn.kaml.Yaml
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/**
 * A caller of the library: settings, a free place on the canvas, a CSV list, a date and a flow.
 */
fun main() = runBlocking {
    // Keys missing from the text take their defaults, so the printed csv setting is the default
    // one.
    val config = Yaml.default.decodeFromString(Config.serializer(), "developmentMode: true\ngpt:\n  generalModel: my-model\n")
    GarrovioConfig.setConfig(config)
    println("settings: developmentMode=${GarrovioConfig.developmentMode}, model=${GarrovioConfig.gpt.model}, csv=${GarrovioConfig.csv}")

    val start = INITIAL_NODE_POSITION
    // The only taken box is node-sized and sits one grid step to the right of the start, so the
    // search has to skip that place.
    val taken = listOf(Box(start.x + GRID_SIZE, start.y, start.x + GRID_SIZE + NODE_SIZE, start.y + NODE_SIZE))
    println("free place for a child: ${PositionSearch(GRID_SIZE, NODE_SIZE).findChildPosition(start, 1, taken)}")

    println("csv: ${parseCSVList("'red','it''s blue'")}")
    // The second text is not in the default date format, so parseDate gives null for it.
    println("date: ${parseDate("2026-12-12")}, bad date: ${parseDate("12/12/2026")}")

    val lifetime = Lifetime.eternal.createNested()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val flow = SelfRecoverFlow<Int, String>(scope, "squares", lifetime) { values, _, _ -> values.map { "$it^2=${it * it}" } }
    // UNDISPATCHED starts collecting before the emits below, and take(3) lets toList finish after
    // the third value.
    val results = async(start = CoroutineStart.UNDISPATCHED) { flow.get().take(3).toList() }
    (1..3).forEach { flow.emit(it) }
    println("flow: ${results.await()}")
    // The lifetime ends first and then the scope is cancelled, so nothing started by the flow
    // keeps runBlocking from returning.
    lifetime.terminateIfAlive("example finished")
    scope.cancel()
}
