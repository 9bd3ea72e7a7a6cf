/*
 * read takes lines from the injected supplier when one is given, otherwise from a one-shot logcat
 * dump filtered by isDiagnosticLine, and returns only the newest limit lines.
 */
package com.lormevia.app.lormevia_app

import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Returns the most recent LormeVia and ring SDK diagnostic lines, read from `logcat -d`
 * or from the injected line supplier.
 */
class AndroidLogcatReader(private val processLines: (() -> List<String>)? = null) {
    fun read(limit: Int): List<String> {
        // A limit of zero or below is treated as 1.
        val safeLimit = limit.coerceAtLeast(1)
        // Supplier lines skip isDiagnosticLine; only logcat output is filtered.
        val lines = processLines?.invoke() ?: runLogcat()
        // logcat -d prints oldest first, so takeLast keeps the newest lines.
        return if (lines.size <= safeLimit) lines else lines.takeLast(safeLimit)
    }

    private fun runLogcat(): List<String> = runCatching {
        val process = ProcessBuilder("logcat", "-d", "-v", "threadtime").start()
        process.inputStream.bufferedReader().useLines { sequence ->
            sequence.filter(::isDiagnosticLine).toList()
        }
    }.getOrDefault(emptyList())

    companion object {
        internal fun isDiagnosticLine(line: String): Boolean =
            listOf("lormevia", "SxrBle", "flutter", "RWSDK", "SeltavikBlePlugin", "SeltaVikCallbackManager").any { token ->
                line.contains(token, ignoreCase = true)
            }
    }
}
