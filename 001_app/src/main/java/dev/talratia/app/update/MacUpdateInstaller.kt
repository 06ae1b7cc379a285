/*
 * Decides whether the running macOS app bundle can update itself in place, then stages a
 * downloaded disk image into a private directory next to that bundle. prepare first passes the
 * unavailableReason gate and checks the version, the file hash and that no other copy is running.
 * It then verifies and mounts the image, copies the bundle out, verifies the copy, unmounts it and
 * writes a helper script from resources. On any failure it detaches the mount and deletes the
 * stage. Every external tool runs through runCommand.
 */
package dev.talratia.app.update

import dev.talratia.app.domain.model.SemanticVersion
import dev.talratia.app.domain.model.UpdateCheckOutcome
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit

class MacUpdateInstaller(
    private val currentVersion: String,
    private val currentBuild: Int,
    private val application: File? = runningApplication(),
) : UpdateInstaller {
    /**
     * Returns null when installing is possible, otherwise a user-facing message. It checks the OS,
     * then whether the app is a bundle, then the bundle's location, then write access to both the
     * bundle and its parent folder, where the stage is later created.
     */
    override fun unavailableReason(): String? {
        if (!System.getProperty("os.name").contains("mac", ignoreCase = true)) {
            return "Автоустановка пока доступна только в macOS."
        }
        val app = application ?: return "Автоустановка доступна в установленной версии Snapper."
        // A path under /Volumes/ is a mounted image, and AppTranslocation is a copy macOS runs
        // from elsewhere, so updating either would not change the copy the user keeps.
        if (app.path.startsWith("/Volumes/") || app.path.contains("/AppTranslocation/")) {
            return "Перенесите Snapper в папку «Программы» и запустите его оттуда."
        }
        val writable = Files.isWritable(app.parentFile.toPath()) &&
            Files.isWritable(app.toPath())
        return if (writable) null else {
            "Нет прав на обновление Snapper. Перенесите приложение в ~/Applications."
        }
    }

    override fun prepare(file: File, offer: UpdateCheckOutcome.Available): PreparedUpdate {
        // error throws with the gate's message, so nothing below runs while a reason exists.
        unavailableReason()?.let(::error)
        val target = requireNotNull(application).canonicalFile
        check(SemanticVersion.parse(currentVersion) < offer.version) { "Update must be newer" }
        // The hash is recomputed from the file as it is now on disk. requireNotNull throws if the
        // offer carries no installer.
        check(UpdateDownloader.sha256(file) == requireNotNull(offer.installer).sha256) {
            "Installer changed after download"
        }
        ensureSingleInstance(target)
        // Created beside the target, with access for the owner only.
        val stage = Files.createTempDirectory(
            target.parentFile.toPath(),
            ".snapper-update-",
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")),
        ).toFile()
        val mount = File(stage, "mount").apply { mkdir() }
        // Tracks whether the image is mounted, so the catch block knows to detach before deleting
        // the stage.
        var attached = false
        try {
            // The image's signature and Gatekeeper assessment are checked before mounting, so an
            // image that fails either is never attached.
            runCommand(
                "/usr/bin/codesign", "--verify", "--strict", "-R",
                TEAM_REQUIREMENT, file.path,
            )
            runCommand("/usr/sbin/spctl", "--assess", "--type", "open", "--context", "context:primary-signature", file.path)
            runCommand(
                "/usr/bin/hdiutil", "attach", "-readonly", "-nobrowse", "-mountpoint",
                mount.path, file.path,
            )
            attached = true
            val sourceApp = File(mount, "Snapper.app")
            // Rejecting a symlink keeps the copy from pointing outside the mounted image.
            check(sourceApp.isDirectory && !Files.isSymbolicLink(sourceApp.toPath())) {
                "Snapper.app missing from installer"
            }
            val stagedApp = File(stage, "Snapper.app")
            runCommand("/usr/bin/ditto", sourceApp.path, stagedApp.path)
            verifyApplication(stagedApp, version = offer.version.toString())
            // The build must also rise, e.g. current build 41 and staged 41 fails. A non-numeric
            // value throws NumberFormatException.
            val stagedBuild = readPlist(stagedApp, "CFBundleVersion").toInt()
            check(stagedBuild > currentBuild) { "Update build must be newer" }
            runCommand("/usr/bin/hdiutil", "detach", mount.path)
            attached = false
            val helper = File(stage, "install.sh")
            helper.writeBytes(
                requireNotNull(javaClass.getResourceAsStream("/update/install-macos.sh")).use {
                    it.readBytes()
                },
            )
            return MacPreparedUpdate(
                stage,
                helper,
                target,
                stagedApp,
                offer.version.toString(),
                stagedBuild,
                currentBuild,
            )
        } catch (error: Throwable) {
            // If detach fails, attached stays true and the stage is left in place instead of
            // deleting a directory that still holds a mount.
            if (attached) runCatching {
                runCommand("/usr/bin/hdiutil", "detach", mount.path)
                attached = false
            }
            if (!attached) stage.deleteRecursively()
            throw error
        }
    }

    /**
     * Checks the staged copy's signature with the identifier requirement, then Gatekeeper, bundle
     * id, version, minimum macOS and CPU architecture.
     */
    private fun verifyApplication(app: File, version: String) {
        runCommand(
            "/usr/bin/codesign", "--verify", "--deep", "--strict", "-R",
            APP_REQUIREMENT, app.path,
        )
        runCommand("/usr/sbin/spctl", "--assess", "--type", "execute", app.path)
        check(readPlist(app, "CFBundleIdentifier") == "dev.example.snapper") { "Wrong application" }
        check(readPlist(app, "CFBundleShortVersionString") == version) {
            "Unexpected application version"
        }
        // A missing key makes PlistBuddy fail, so the check is skipped. Versions are cut or padded
        // to three parts: installed 14.1.1 against required 14.2 compares 1 with 2 and is
        // rejected.
        runCatching { readPlist(app, "LSMinimumSystemVersion") }.getOrNull()?.let { minimum ->
            fun parse(value: String) = value.split('.').map(String::toInt).let { parts ->
                List(3) { parts.getOrElse(it) { 0 } }
            }
            val installed = parse(System.getProperty("os.version"))
            val requiredVersion = parse(minimum)
            val comparison = installed.zip(requiredVersion)
                .firstNotNullOfOrNull { (have, need) -> have.compareTo(need).takeIf { it != 0 } }
            // Equal versions pass; only an older installed macOS is rejected.
            check(comparison == null || comparison > 0) {
                "Для обновления требуется macOS $minimum или новее."
            }
        }
        // Every non-ARM value is treated as x86_64.
        val architecture = when (System.getProperty("os.arch")) {
            "aarch64", "arm64" -> "arm64"
            else -> "x86_64"
        }
        // lipo prints a space-separated list such as "x86_64 arm64", which must include the host
        // architecture.
        check(
            runCommand("/usr/bin/lipo", "-archs", File(app, "Contents/MacOS/Snapper").path)
                .trim().split(' ').contains(architecture)
        ) { "Unsupported application architecture" }
    }

    companion object {
        const val TEAM_REQUIREMENT =
            "=anchor apple generic and certificate 1[field.1.2.840.113635.100.6.2.6] " +
                "exists and certificate leaf[field.1.2.840.113635.100.6.1.13] exists " +
                "and certificate leaf[subject.OU] = \"XXXXXXXXXX\""
        const val APP_REQUIREMENT = "$TEAM_REQUIREMENT and identifier \"dev.example.snapper\""

        /**
         * Walks up from the running executable through MacOS and Contents to a directory ending in
         * .app. It returns null when any level does not match, e.g. when run from a plain java
         * binary.
         */
        fun runningApplication(): File? {
            val executable = ProcessHandle.current().info().command().orElse(null)
                ?.let(::File)?.canonicalFile ?: return null
            return executable.parentFile
                ?.takeIf { it.name == "MacOS" }
                ?.parentFile
                ?.takeIf { it.name == "Contents" }
                ?.parentFile
                ?.takeIf { it.name.endsWith(".app") }
        }

        internal fun ensureSingleInstance(target: File) {
            val executable = File(target, "Contents/MacOS/Snapper").canonicalPath
            // use closes the process stream. The current process is excluded, and commands are
            // compared with the canonical executable path.
            ProcessHandle.allProcesses().use { processes ->
                check(
                    processes.noneMatch { process ->
                        process.pid() != ProcessHandle.current().pid() &&
                            process.info().command().orElse("") == executable
                    },
                ) { "Закройте другие окна приложения Snapper перед установкой." }
            }
        }

        /**
         * The output is trimmed. A missing key makes runCommand throw.
         */
        internal fun readPlist(app: File, key: String): String =
            runCommand(
                "/usr/libexec/PlistBuddy", "-c", "Print :$key",
                File(app, "Contents/Info.plist").path,
            ).trim()

        /**
         * Merges stdout and stderr into a temporary log and waits up to 120 seconds. A timeout or
         * non-zero exit throws, with at most 1500 characters of output. Otherwise the full output
         * is returned.
         */
        internal fun runCommand(vararg arguments: String): String {
            val log = Files.createTempFile("snapper-update-", ".log").toFile()
            try {
                val process = ProcessBuilder(*arguments)
                    .redirectErrorStream(true).redirectOutput(log).start()
                try {
                    check(process.waitFor(120, TimeUnit.SECONDS)) {
                        "Update command timed out: ${arguments.first()}"
                    }
                    check(process.exitValue() == 0) {
                        "Не удалось проверить или подготовить обновление: ${log.readText().take(1500)}"
                    }
                    return log.readText()
                } finally {
                    // Kills a process that is still running after a timeout or other failure.
                    if (process.isAlive) process.destroyForcibly()
                }
            } finally {
                // The log is deleted on both success and failure.
                log.delete()
            }
        }
    }
}
