/*
 * Contract for running an update check that yields an UpdateCheckOutcome.
 */
package dev.talratia.app.domain.repository

import dev.talratia.app.domain.model.UpdateCheckOutcome

interface UpdateCheckService {
    fun check(): UpdateCheckOutcome
}
