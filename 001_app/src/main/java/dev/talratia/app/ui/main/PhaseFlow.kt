/*
 * Exposes a recording-state flow as a flow of phases: each collection collects the source once
 * through a wrapping PhaseCollector.
 */
package dev.talratia.app.ui.main

import dev.talratia.app.video.AndroidRecordingState
import dev.talratia.app.video.RecordingPhase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PhaseFlow(private val source: Flow<AndroidRecordingState>) : Flow<RecordingPhase> {
    override suspend fun collect(collector: FlowCollector<RecordingPhase>) = source.collect(PhaseCollector(collector))
}
