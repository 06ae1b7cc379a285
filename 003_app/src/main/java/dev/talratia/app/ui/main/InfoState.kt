/*
 * Contract for info state: observable rows, fixed device rows, density input, and copying rows.
 */
package dev.talratia.app.ui.main

import dev.talratia.uikit.LabeledValue
import kotlinx.coroutines.flow.StateFlow

interface InfoState {
    /**
     * A StateFlow, so collectors always get the latest rows and every later change.
     */
    val info: StateFlow<List<LabeledValue>>
    val deviceInfo: List<LabeledValue>
    fun setDensity(density: Float)
    fun copy(list: List<LabeledValue>)
}
