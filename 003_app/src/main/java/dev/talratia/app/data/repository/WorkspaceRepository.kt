/*
 * Exposes a workspace directory under the user's home as a flow. The flow emits once when
 * collection starts, and again after each refresh or delete.
 */
package dev.talratia.app.data.repository

import java.io.File
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

class WorkspaceRepository {

  /**
   * With one buffered slot and DROP_LATEST, tryEmit never suspends, and a signal that arrives
   * while another is still pending is dropped.
   */
  private val trigger = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_LATEST)
  val dir: Flow<File> = trigger
    .onStart { emit(Unit) }
    .map { workDir() }

  fun workDir(): File {
    val dir = File(System.getProperty("user.home"), "snapper")
    // The directory is created again if it is missing, on every call and on every emission of the
    // flow.
    if (!dir.exists()) dir.mkdirs()
    return dir
  }

  fun refresh() {
    trigger.tryEmit(Unit)
  }

  // Deletion failures are ignored; the directory flow is refreshed either way.
  fun delete(file: String) {
    runCatching { File(file).delete() }
    trigger.tryEmit(Unit)
  }
}
