/*
 * Returns the dated log file inside a directory and prunes that directory first: with seven or
 * more entries, the one with the oldest modification time is deleted, recursively if it is a
 * directory. The returned file is not created here.
 */
package com.example.blesdk.internal.obfuscated

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日志文件路径管理。
 *
 * 按日期命名日志文件，目录中文件数达到 7 个时删除最早修改的一个。
 */
object LogFiles {

    /**
     * 获取当天日志文件：
     * 1. 按日期命名：`yyyy-MM-dd.log`
     * 2. 目录中文件数达到 7 个时删除最早修改的文件
     *
     * @param path 日志目录。
     * @param date 当前日期。
     * @return 当天日志文件（可能不存在）。
     */
    fun getLogFile(path: String, date: Date): File {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        val today = sdf.format(date)

        val folder = File(path)
        val files = folder.listFiles()
        if (files != null && files.size >= 7) {
            if (files.size > 1) files.sortBy { it.lastModified() }
            deleteRecursively(files[0])
        }

        return File(path, "$today.log")
    }

    /** 递归删除文件或目录。 */
    fun deleteRecursively(file: File) {
        if (!file.exists()) return
        if (file.isDirectory) {
            file.listFiles().forEach { deleteRecursively(it) }
        } else if (!file.isFile) {
            return
        }
        file.delete()
    }
}
