/*
 * Defines how the window configuration is read back and persisted.
 */
package dev.talratia.app.domain.repository

import dev.talratia.app.domain.model.WindowConfig

interface WindowConfigRepository {

    fun getConfig(): WindowConfig

    fun saveConfig(config: WindowConfig)
}
