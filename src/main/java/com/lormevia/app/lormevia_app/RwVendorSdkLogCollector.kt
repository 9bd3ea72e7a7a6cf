/*
 * Reads every regular file directly under the logger/app and logger/devices folders of the given
 * directory, oldest modified first. It keeps only the last maxLines non-blank lines, each prefixed
 * with its file name.
 */
package com.lormevia.app.lormevia_app

import java.io.File

fun readRwVendorSdkLogTail(appFilesDir: File, maxLines: Int = 600): List<String> {
    if (maxLines <= 0) return emptyList()
    val files = listOf(File(appFilesDir, "logger/app"), File(appFilesDir, "logger/devices"))
        .flatMap { dir -> dir.listFiles()?.filter { it.isFile }.orEmpty() }
        .sortedBy { it.lastModified() }
    if (files.isEmpty()) return emptyList()
    val ring = ArrayDeque<String>(maxLines)
    for (file in files) {
        try {
            file.useLines { lines ->
                lines.forEach { line ->
                    if (line.isBlank()) return@forEach
                    // Once the deque is full, the oldest line is dropped, so it never holds more
                    // than maxLines.
                    if (ring.size == maxLines) {
                        ring.removeFirst()
                    }
                    ring.addLast("${file.name}: $line")
                }
            }
        } catch (_: Throwable) {
            // Ignore unreadable logger files and keep collecting.
        }
    }
    return ring.toList()
}
