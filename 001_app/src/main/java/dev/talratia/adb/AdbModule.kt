/*
 * Registers the adb settings repository and the Facade built on it as Koin singletons.
 */
package dev.talratia.adb

import org.koin.core.module.Module
import org.koin.dsl.module

val adbModule: Module = module {
    single { AdbSettingsRepository() }
    single { Facade(get()) }
}
