/*
 * Adapts a collector of recording phases so it accepts full recording states, passing on only each
 * state's phase.
 */
package dev.talratia.app.ui.main

import dev.talratia.app.video.AndroidRecordingState
import dev.talratia.app.video.RecordingPhase

import kotlinx.coroutines.flow.FlowCollector

internal class PhaseCollector(private val collector: FlowCollector<RecordingPhase>) : FlowCollector<AndroidRecordingState> {
    override suspend fun emit(value: AndroidRecordingState) { collector.emit(value.phase) }
}
