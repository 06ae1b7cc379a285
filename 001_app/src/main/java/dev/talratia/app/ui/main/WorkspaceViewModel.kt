/*
 * Exposes the repository's workspace files and the current project's reference image path to the
 * UI, turning each file into an entry on the IO dispatcher. When either upstream flow fails,
 * awaitRetry publishes the message to error and suspends the flow until retry() increments
 * retrySignal, after which retryWhen resubscribes. Delete and reference-image changes run on IO
 * through perform, which sets or clears the same error state.
 */
package dev.talratia.app.ui.main

import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.talratia.app.data.repository.WorkspaceRepository
import dev.talratia.app.data.repository.WorkspaceThumbnailLoader
import dev.talratia.app.domain.model.LocalProject

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen

class WorkspaceViewModel(
  private val workspaceRepository: WorkspaceRepository,
) : ViewModel() {
  private val thumbnails = WorkspaceThumbnailLoader()
  private val _error = MutableStateFlow<String?>(null)
  val error: StateFlow<String?> = _error.asStateFlow()
  /**
   * Generation counter: each retry() bump releases every flow suspended in awaitRetry.
   */
  private val retrySignal = MutableStateFlow(0)

  /**
   * File metadata is read inside map, so flowOn keeps those disk calls and the upstream collection
   * off the main thread.
   */
  val files: Flow<List<WorkspaceFileEntry>> =
    workspaceRepository.files
      .retryWhen { cause, _ -> awaitRetry(cause) }
      .map { files ->
        files.map { file ->
          WorkspaceFileEntry(
            path = file.absolutePath,
            modified = file.lastModified(),
            length = file.length(),
          )
        }
      }
      .flowOn(Dispatchers.IO)

  val referenceImagePath: Flow<String?> = workspaceRepository.currentProject
    .retryWhen { cause, _ -> awaitRetry(cause) }
    .map { project: LocalProject? ->
      project?.referenceImagePath
    }

  // Publishes the failure and suspends until retry() bumps the signal, then lets the flow restart.
  private suspend fun awaitRetry(cause: Throwable): Boolean {
    if (cause is CancellationException) throw cause
    // Generation is captured before the error is published, so a retry that bumps it from 2 to 3
    // still releases the wait.
    val generation = retrySignal.value
    _error.value = cause.message ?: "Не удалось прочитать workspace. Проверьте права доступа."
    retrySignal.first { it != generation }
    return true
  }

  internal fun thumbnail(path: String): ImageBitmap = thumbnails.load(File(path))

  /**
   * Error is cleared first, then waiting flows are woken, then the repository is asked to refresh.
   */
  fun retry() {
    _error.value = null
    retrySignal.value += 1
    workspaceRepository.refresh()
  }

  fun onDelete(file: String) {
    perform { workspaceRepository.delete(file) }
  }

  fun setReferenceImage(file: String?) {
    perform { workspaceRepository.setReferenceImage(file) }
  }

  /**
   * Cancellation is rethrown so it is not shown as an error, and a successful operation clears any
   * earlier error.
   */
  private fun perform(operation: () -> Unit) {
    viewModelScope.launch {
      try {
        withContext(Dispatchers.IO) { operation() }
        _error.value = null
      } catch (cause: CancellationException) {
        throw cause
      } catch (cause: Exception) {
        _error.value = cause.message ?: "Не удалось изменить workspace. Проверьте права доступа."
      }
    }
  }
}
