/*
 * Checks LoggerImpl against Robolectric's ShadowLog: which messages reach the log at a given
 * level, under which tag, and how a throwable is added. LoggerImpl is an object, so its level is
 * shared between tests and is reset to ERROR before each one.
 */
package com.welredor.android.logging

import android.util.Log
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerImplTest {

    @Before
    fun resetLevel() {
        LoggerImpl.setLogLevel(Log.ERROR)
    }

    /**
     * Keeps only the SDK's two tags, as (tag, priority, message).
     */
    private fun logged() = ShadowLog.getLogs()
        .filter { it.tag == PUBLIC_LOG_TAG || it.tag == INTERNAL_LOG_TAG }
        .map { Triple(it.tag, it.type, it.msg) }

    @Test
    fun theLevelSetDecidesWhatReachesTheLog() {
        var built = 0
        LoggerImpl.setLogLevel(Log.WARN)
        // Debug is below WARN, so the lambda never runs and built stays 0.
        LoggerImpl.d { built++; "internal debug" }
        LoggerImpl.w { "public warning" }
        LoggerImpl.setLogLevel(Log.VERBOSE)
        // Once the level is VERBOSE, internal verbose logs are written under the internal tag.
        LoggerImpl.v { "internal verbose" }

        assertEquals(0, built)
        assertEquals(
            listOf(
                Triple(PUBLIC_LOG_TAG, Log.WARN, "public warning"),
                Triple(INTERNAL_LOG_TAG, Log.VERBOSE, "internal verbose")
            ),
            logged()
        )
    }

    @Test
    fun isLoggableOpensPublicLogsOnlyAndThrowablesAddTheirStackTrace() {
        // Both tags are opened at DEBUG, yet only the public info appears besides the error, so
        // isLoggable lifts the ERROR level for public logs only.
        ShadowLog.setLoggable(PUBLIC_LOG_TAG, Log.DEBUG)
        ShadowLog.setLoggable(INTERNAL_LOG_TAG, Log.DEBUG)
        LoggerImpl.i { "public info" }
        LoggerImpl.d { "internal debug" }
        LoggerImpl.e(IllegalStateException("broken")) { "failed" }

        val logs = logged()
        assertEquals(Triple(PUBLIC_LOG_TAG, Log.INFO, "public info"), logs[0])
        assertEquals(2, logs.size)
        // The message is followed by a newline and the throwable's stack trace.
        assertTrue(logs[1].third.startsWith("failed\njava.lang.IllegalStateException: broken"))
    }
}
