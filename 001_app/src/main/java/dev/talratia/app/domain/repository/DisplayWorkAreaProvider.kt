/*
 * Supplies display work areas, which window configuration uses to fit saved bounds onto the
 * screen.
 */
package dev.talratia.app.domain.repository

import dev.talratia.app.domain.model.DisplayWorkArea

interface DisplayWorkAreaProvider {
    fun workAreas(): List<DisplayWorkArea>
}
