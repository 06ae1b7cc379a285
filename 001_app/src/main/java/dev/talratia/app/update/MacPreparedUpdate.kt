/*
 * Installs a staged app through a bash helper script and talks to it only through marker files in
 * the stage directory. launch passes the helper this process's pid, the target and staged paths,
 * the version and build numbers, a signing requirement and a result file path, then waits for the
 * helper to create "ready". commit writes "commit" to signal the install. Calling close without a
 * prior commit stops the helper and deletes the stage directory.
 */
package dev.talratia.app.update

import java.io.File
import java.util.concurrent.TimeUnit

class MacPreparedUpdate(
    private val stage: File,
    private val helper: File,
    private val target: File,
    private val staged: File,
    private val version: String,
    private val build: Int,
    private val oldBuild: Int,
) : PreparedUpdate {

    private var process: Process? = null
    /**
     * Once set, close leaves the helper running and keeps the stage directory in place.
     */
    private var committed = false

    override fun launch() {
        MacUpdateInstaller.ensureSingleInstance(target)
        val updates = updateDirectory().apply { mkdirs() }
        val result = File(updates, "install-result.txt")
        val started = ProcessBuilder(
            "/bin/bash",
            helper.path,
            ProcessHandle.current().pid().toString(),
            target.path,
            staged.path,
            version,
            build.toString(),
            oldBuild.toString(),
            // Code-signing requirement the helper checks on the staged app
            "=anchor apple generic and certificate 1[field.1.2.840.113635.100.6.2.6] exists and certificate leaf[field.1.2.840.113635.100.6.1.13] exists and certificate leaf[subject.OU] = \"YOUR_TEAM_ID\" and identifier \"dev.example.snapper\"",
            result.path,
        )
            .redirectErrorStream(true)
            .redirectOutput(File(stage, "install.log"))
            .start()
        process = started
        // This is 15 seconds in nanoseconds. The loop ends early if the helper exits or signals
        // that it is ready.
        val deadline = System.nanoTime() + 15_000_000_000L

        while (started.isAlive && !File(stage, "ready").exists() && System.nanoTime() < deadline) {
            Thread.sleep(50)
        }
        // Checked again after the loop, because the loop also stops on timeout or on helper exit.
        if (!started.isAlive || !File(stage, "ready").exists()) {
            started.destroyForcibly()
            error("Не удалось запустить установку. ${File(stage, "install.log").readText().take(1500)}")
        }
    }

    override fun commit() {
        File(stage, "commit").writeText("install")
        committed = true
    }

    override fun close() {
        if (!committed) {
            process?.apply {
                destroy()
                if (!waitFor(3, TimeUnit.SECONDS)) destroyForcibly().waitFor()
            }
            stage.deleteRecursively()
        }
    }
}
