/*
 * Writes lines to per-tag text files: appendLogs prefixes each message with the local time as
 * yyyy-MM-dd HH:mm:ss, appendEvent writes the record unchanged, and both pass through append.
 */
package com.meltevia.nueecore.Utils.services

import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends log lines and event records to <external storage>/tinymart/<tag>.txt, the folder that
 * AppUtility.uploadFile sends and empties.
 */
class FileHandler {

    fun appendLogs(tag: String, msg: String) {
        append(tag, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()) + " " + msg)
    }

    fun appendEvent(tag: String, record: String) {
        append(tag, record)
    }

    /**
     * Synchronized on the instance, so threads sharing one FileHandler cannot interleave lines; a
     * failed write is only printed.
     */
    @Synchronized
    private fun append(tag: String, line: String) {
        try {
            val folder = File(Environment.getExternalStorageDirectory().absolutePath + "/tinymart/")
            folder.mkdirs()
            File(folder, "$tag.txt").appendText(line + "\n")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
