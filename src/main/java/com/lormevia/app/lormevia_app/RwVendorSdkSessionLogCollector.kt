/*
 * Gathers the log lines written to the logger folders after construction and keeps all of them.
 * Init records each existing file's length as its start offset, so older content is skipped. Each
 * snapshot, under the lock, reads only the bytes past a file's stored offset, holds back an
 * unfinished last line for the next call, and returns a copy of every line collected so far.
 */
package com.lormevia.app.lormevia_app

import java.io.File
import java.io.RandomAccessFile

class RwVendorSdkSessionLogCollector(
    private val appFilesDir: File,
) {
    private val lock = Any()
    private val offsets = linkedMapOf<String, Long>()
    private val partialLines = linkedMapOf<String, String>()
    private val lines = mutableListOf<String>()

    init {
        currentFiles().forEach { file ->
            offsets[file.absolutePath] = file.length()
        }
    }

    fun snapshot(): List<String> {
        synchronized(lock) {
            currentFiles().forEach(::consumeAppendedBytes)
            return lines.toList()
        }
    }

    private fun currentFiles(): List<File> {
        return listOf(File(appFilesDir, "logger/app"), File(appFilesDir, "logger/devices"))
            .flatMap { dir -> dir.listFiles()?.filter { it.isFile }.orEmpty() }
            .sortedBy { it.lastModified() }
    }

    private fun consumeAppendedBytes(file: File) {
        val key = file.absolutePath
        // A file first seen after construction has no offset, so it is read from the start.
        val start = offsets[key] ?: 0L
        val length = file.length()
        if (length < start) {
            partialLines.remove(key)
        }
        // A shrunken file was rotated or truncated; read it again from the beginning.
        val from = if (length < start) 0L else start
        if (length <= from) {
            offsets[key] = length
            return
        }
        val bytes = runCatching {
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(from)
                ByteArray((length - from).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()).also(raf::readFully)
            }
        }.getOrNull() ?: return
        offsets[key] = length
        val combined = partialLines.remove(key).orEmpty() + String(bytes, Charsets.UTF_8)
        val parts = combined.split(Regex("\\r?\\n"))
        // Text ending in a newline splits into an empty last part, so every part counts as
        // complete; otherwise the last part is kept as a partial line.
        val complete = if (combined.endsWith('\n') || combined.endsWith('\r')) parts.size else parts.size - 1
        parts.take(complete).forEach { line ->
            if (line.isBlank()) return@forEach
            lines.add("${file.name}: $line")
        }
        if (!(combined.endsWith('\n') || combined.endsWith('\r')) && parts.isNotEmpty()) {
            partialLines[key] = parts.last()
        }
    }
}
