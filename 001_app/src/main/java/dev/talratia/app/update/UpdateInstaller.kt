/*
 * Platform installer contract: it reports an optional unavailability reason and prepares a
 * downloaded file for install.
 */
package dev.talratia.app.update

import dev.talratia.app.domain.model.UpdateCheckOutcome
import java.io.File

interface UpdateInstaller {
    fun unavailableReason(): String?
    fun prepare(file: File, offer: UpdateCheckOutcome.Available): PreparedUpdate
}
