/*
 * Gives the per-user cache folder used for downloaded installers and install results.
 */
@file:JvmName("UpdateDownloaderKt")

package dev.talratia.app.update

import java.io.File

fun updateDirectory(): File = File(
    System.getProperty("user.home"),
    "Library/Caches/dev.example.snapper/updates",
)
