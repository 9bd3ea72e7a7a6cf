/*
 * Collects log messages and writes them to logcat, to per-tag log files, or to both, and stores
 * raw device log dumps in a directory capped at seven entries. write is the common path: d and log
 * pass their arguments to it under defaultTag, and the flags logToFile and logToLogcat choose the
 * outputs.
 */
package com.example.blesdk.internal.obfuscated

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object XjLogger {
    @JvmField
    var logToFile: Boolean = true
    @JvmField
    var logToLogcat: Boolean = false
    @JvmField
    var defaultTag: String? = null
    @JvmField
    var bluetoothTag: String? = null
    @JvmField
    var secondaryTag: String? = null
    @JvmField
    var logDirectory: String? = null

    @JvmStatic
    fun write(tag: String?, vararg msg: Any?) {
        // Each argument is followed by a space, so the text ends with a trailing space, and null
        // arguments appear as "null".
        val sb = StringBuilder()
        for (m in msg) {
            sb.append(m).append(' ')
        }
        val text = sb.toString()
        if (logToLogcat) {
            Log.e("XJLogUtils", text)
        }
        if (logToFile) {
            try {
                // 1. 获取日志文件
                val logFile = LogFiles.getLogFile(tag ?: return, Date())
                // 2. 写入日志文件
                FileWriter(logFile.absolutePath, true).use { fw ->
                    val time =
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.CHINA).format(Date())
                    fw.write("$time:$text\n")
                    fw.flush()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (t: Throwable) {
                // 捕获所有其他异常
                Log.e("XJLogUtils", "写入日志出错: " + t.message, t)
            }
        }
    }

    @JvmStatic
    fun saveRawLog(data: ByteArray?): String {
        if (data == null || data.isEmpty() || logDirectory == null) {
            return ""
        }
        val date = Date()
        val timeFormat: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.CHINA)
        val dir = File(logDirectory!!)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val files = dir.listFiles()
        // With seven or more entries, only the first entry after sorting is removed on each call,
        // together with its contents when it is a directory.
        if (files != null && files.size >= 7) {
            if (files.size > 1) {
                files.sortWith(FileLastModifiedComparator<File>())
            }
            val oldFile = files[0]
            if (oldFile.exists()) {
                if (oldFile.isDirectory) {
                    for (entry in oldFile.listFiles()) {
                        LogFiles.deleteRecursively(entry)
                    }
                    oldFile.delete()
                } else if (oldFile.isFile) {
                    oldFile.delete()
                }
            }
        }
        val rawFile = File(dir, timeFormat.format(date) + ".log")
        try {
            FileOutputStream(rawFile, false).use { fos ->
                fos.write(data)
                fos.flush()
                // Returns the absolute path on success, and an empty string for null or empty
                // data, a missing directory setting, or a write error.
                return rawFile.absolutePath
            }
        } catch (t: Throwable) {
            Log.e("XJLogUtils", "写入设备原始日志出错: " + t.message, t)
            return ""
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        // The tag argument becomes the first word of the message, while the file tag is always
        // defaultTag.
        write(defaultTag, tag, msg)
    }

    /**
     * 打印日志
     */
    @JvmStatic
    fun log(vararg msg: Any?) {
        write(defaultTag, *msg)
    }
}
