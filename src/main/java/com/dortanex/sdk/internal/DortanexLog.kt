package com.dortanex.sdk.internal

import android.util.Log

object DortanexLog {
    enum class LogLevel(val priority: Int) { INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR) }

    fun printLog(tag: String?, level: LogLevel, message: String) {
        Log.println(level.priority, tag, message)
    }

    // No log server exists: entries go to the local log only.
    fun serverLog(tag: String?, level: LogLevel, message: String, sendToServer: Boolean = false) = printLog(tag, level, message)
}
