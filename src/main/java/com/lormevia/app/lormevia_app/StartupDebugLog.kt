/*
 * Takes a startup diagnostic record (hypothesis id, location, message and optional extra data)
 * and, as written, returns at once, so calling it changes nothing in the app and adds no work to
 * startup.
 */
package com.lormevia.app.lormevia_app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object StartupDebugLog {
    /**
     * The data map defaults to empty, so callers may pass only the three strings; the extra map's
     * values are typed Any? and may include nulls.
     */
    fun fire(
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, Any?> = emptyMap(),
    ) {
        // Reporting is switched off; everything below this return is never reached.
        return
        val payload = JSONObject().apply {
            put("sessionId", "76713d")
            put("runId", "debug")
            put("hypothesisId", hypothesisId)
            put("location", location)
            put("message", message)
            put("timestamp", System.currentTimeMillis())
            put("data", JSONObject(data))
        }
        Thread {
            runCatching {
                val conn = URL("http://127.0.0.1:7242/ingest/cda53011-7eb0-4d50-a651-979c58bf8f4e")
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 1200
                conn.readTimeout = 1200
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use { out ->
                    out.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
                conn.inputStream?.close()
                conn.disconnect()
            }
        }.start()
    }
}
