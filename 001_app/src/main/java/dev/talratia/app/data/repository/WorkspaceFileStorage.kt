/*
 * Writes a temporary file beside the destination, syncs it to disk and moves it over the target.
 * writeAtomic adapts a stream writer onto writeAtomicFile, and the open java.nio wrappers let
 * subclasses change how files are swapped or removed.
 */
package dev.talratia.app.data.repository

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

open class WorkspaceFileStorage {
    fun writeAtomic(destination: File, write: (OutputStream) -> Unit) {
        writeAtomicFile(destination) { temporaryFile ->
            FileOutputStream(temporaryFile).use { output ->
                write(output)
                output.flush()
            }
        }
    }

    fun writeAtomicFile(destination: File, write: (File) -> Unit) {
        // The temporary file sits in the destination's directory because an atomic move needs both
        // paths on one file system.
        val temporary = Files.createTempFile(destination.parentFile.toPath(), ".snapper-", ".tmp")
        try {
            write(temporary.toFile())
            // Flush the written data to disk before replacing the destination.
            FileOutputStream(temporary.toFile(), true).use { it.fd.sync() }
            replace(temporary.toFile(), destination)
        } finally {
            // After a successful move the temporary path is gone, so this only cleans up after a
            // failure.
            Files.deleteIfExists(temporary)
        }
    }

    open fun replace(source: File, destination: File) {
        Files.move(
            source.toPath(),
            destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    open fun move(source: File, destination: File) {
        Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
    }

    open fun delete(file: File) {
        Files.delete(file.toPath())
    }
}
