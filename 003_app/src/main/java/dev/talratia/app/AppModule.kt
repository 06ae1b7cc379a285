/*
 * Registers the app's dependencies with Koin, with use cases and repositories as singletons and
 * the two view models through the viewModel DSL. One MutableStateFlow<Boolean> under the darkMode
 * qualifier, starting at true, goes to both GetWindowConfigUseCase and MainViewModel, so they
 * share one theme state. Koin resolves definitions only when they are requested, so that flow may
 * be declared after its users.
 */
package dev.talratia.app

import dev.talratia.adb.Facade
import dev.talratia.app.data.repository.WindowConfigRepositoryImpl
import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.app.domain.repository.WindowConfigRepository
import dev.talratia.app.domain.usecase.ClipboardUseCase
import dev.talratia.app.domain.usecase.GetWindowConfigUseCase
import dev.talratia.app.domain.usecase.OpenFolderUseCase
import dev.talratia.app.domain.usecase.RenderImageUseCase
import dev.talratia.app.domain.usecase.SaveImageWithMarkupUseCase
import dev.talratia.app.domain.usecase.SaveWindowConfigUseCase
import dev.talratia.app.ui.main.MainViewModel
import dev.talratia.app.ui.main.WorkspaceViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.module.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin module for application dependencies.
 */
val appModule =
    module {
        // Platform services
        single<WindowConfigRepository> { WindowConfigRepositoryImpl() }

        // Use cases
        single { GetWindowConfigUseCase(get(), get(qualifier = named("darkMode"))) }
        // Built with no arguments; each bare get() here is resolved from the type of the matching
        // constructor parameter.
        single { RenderImageUseCase() }
        single { ClipboardUseCase(get()) }
        single { OpenFolderUseCase() }
        single { SaveImageWithMarkupUseCase(get()) }
        single { SaveWindowConfigUseCase(get()) }

        // Repositories
        single { WorkspaceRepository() }

        // Theme state as MutableStateFlow (register by class)
        single<MutableStateFlow<Boolean>>(qualifier = named("darkMode")) { MutableStateFlow(true) }

        // ViewModels
        viewModel {
            // The qualified third argument is the same darkMode flow instance. Facade is not
            // registered in this module, so another loaded module must provide it or creation
            // fails.
            MainViewModel(
                get<Facade>(),
                get(),
                get(qualifier = named("darkMode")),
                get(),
                get(),
                get(),
            )
        }
        // Unlike the singles above, a viewModel definition yields one instance per view model
        // owner.
        viewModel { WorkspaceViewModel(get()) }
    }
