/*
 * Runs the app's self-update as a phase machine published through `state`. `check` queries the
 * checker on `io`, then reports up-to-date, falls back to browser-only, or downloads the installer
 * while streaming byte progress. The file is held in `downloaded` until `install` prepares it,
 * launches it and commits it. The single `job` field serializes these operations, and errors
 * become a message while cancellation propagates.
 */
package dev.talratia.app.update

import dev.talratia.app.domain.model.UpdateCheckOutcome
import dev.talratia.app.domain.repository.UpdateCheckService
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UpdateCoordinator(
  private val checker: UpdateCheckService,
  private val downloader: UpdateDownloader,
  private val installer: UpdateInstaller,
  private val scope: CoroutineScope,
  private val io: CoroutineDispatcher = Dispatchers.IO,
) {
  private val mutableState = MutableStateFlow(UpdateState())
  val state: StateFlow<UpdateState> = mutableState.asStateFlow()
  private var job: Job? = null
  private var downloaded: File? = null

  fun check(manual: Boolean = false) {
    // Ready blocks rechecks so that `downloaded` and the Ready offer stay paired for `install`.
    if (job?.isActive == true || state.value.phase == UpdatePhase.Ready) return
    job = scope.launch {
      mutableState.value = UpdateState(UpdatePhase.Checking)
      try {
        when (val result = runInterruptible(io) { checker.check() }) {
          UpdateCheckOutcome.UpToDate -> mutableState.value = UpdateState(
            message = if (manual) "Установлена последняя версия." else null,
          )
          is UpdateCheckOutcome.Available -> {
            val artifact = result.installer
            if (artifact == null || installer.unavailableReason() != null) {
              mutableState.value = UpdateState(
                UpdatePhase.BrowserOnly,
                result,
                message = installer.unavailableReason() ?: "Эта версия доступна на странице загрузки.",
              )
              return@launch
            }
            mutableState.value = UpdateState(UpdatePhase.Downloading, result)
            // Assigned only when the download returns, so a cancelled or failed download leaves
            // the previous value.
            downloaded = runInterruptible(io) {
              downloader.download(artifact) { bytes, total ->
                mutableState.value = UpdateState(UpdatePhase.Downloading, result, received = bytes, total = total)
              }
            }
            mutableState.value = UpdateState(UpdatePhase.Ready, result)
          }
        }
      } catch (exception: CancellationException) {
        // Rethrown so that the generic handler below never reports a cancellation as Failed.
        throw exception
      } catch (exception: Exception) {
        mutableState.value = UpdateState(
          UpdatePhase.Failed,
          message = "Не удалось загрузить обновление: ${exception.message.orEmpty()}",
        )
      }
    }
  }

  fun cancelDownload() {
    if (state.value.phase !in setOf(UpdatePhase.Downloading, UpdatePhase.Checking)) return
    val active = job
    active?.cancel()
    job = scope.launch {
      // Joining first lets the cancelled job finish its own state writes, so no late progress
      // update can overwrite the reset message.
      active?.join()
      mutableState.value = UpdateState(message = "Загрузка отменена. Проверку можно повторить.")
    }
  }

  fun install(gate: suspend () -> () -> Boolean, exit: () -> Unit) {
    val current = state.value
    if (current.phase != UpdatePhase.Ready || job?.isActive == true) return
    job = scope.launch {
      // `copy` keeps the offer and the progress fields, and only the phase and message change.
      mutableState.value = current.copy(UpdatePhase.Installing, message = null)
      try {
        // The requirement is checked both before and after launching, so a change during launch
        // aborts before `commit`; `use` closes `prepared` on every exit path.
        val requirement = gate()
        withContext(io) {
          installer.prepare(requireNotNull(downloaded), requireNotNull(current.offer))
        }.use { prepared ->
          if (!requirement()) error("Документ или запись изменились. Повторите установку.")
          withContext(io) { prepared.launch() }
          if (!requirement()) error("Документ или запись изменились. Повторите установку.")
          prepared.commit()
          exit()
        }
      } catch (exception: CancellationException) {
        throw exception
      } catch (exception: Exception) {
        // Restoring `current` returns the phase to Ready with its offer, so the install can be
        // retried.
        mutableState.value = current.copy(
          message = exception.message ?: "Не удалось установить обновление.",
        )
      }
    }
  }
}
