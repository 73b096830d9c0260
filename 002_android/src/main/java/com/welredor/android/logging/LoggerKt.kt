/*
 * Writes messages to Android's Log, splitting long ones, and renders a throwable's stack trace as
 * text.
 */
package com.welredor.android.logging

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

internal const val PUBLIC_LOG_TAG = "Welredor"
internal const val INTERNAL_LOG_TAG = "Welredor-Internal"
private const val MAX_LOG_LENGTH = 4000

internal fun log(tag: String, priority: Int, message: String) {
    if (message.length < MAX_LOG_LENGTH) {
        if (priority == Log.ASSERT) {
            Log.wtf(tag, message)
        } else {
            Log.println(priority, tag, message)
        }
        return
    }

    // At 4000 characters or more, the message is split by line, and each line is cut into
    // 4000-character pieces. For example, a single 9000-character line prints as 4000, 4000 and
    // 1000.
    message
        .lineSequence()
        .flatMap {
            it.chunkedSequence(MAX_LOG_LENGTH)
        }
        .forEach {
            if (priority == Log.ASSERT) {
                Log.wtf(tag, it)
            } else {
                Log.println(priority, tag, it)
            }
        }
}

/**
 * 256 is only the starting capacity, and the writer grows as needed.
 */
internal fun getStackTraceString(throwable: Throwable): String =
    StringWriter(256).let { sw ->
        val pw = PrintWriter(sw, false)
        throwable.printStackTrace(pw)
        pw.flush()
        sw.toString()
    }
