package com.welredor.android.rhinoengine

import com.squareup.moshi.Moshi
import com.welredor.android.engine.model.Environment
import com.welredor.android.engine.model.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class RhinoEnginesTest {

    private val script = File("../stubs/data/scripts/android.js").readText()

    private fun purchase(time: String) = Event("purchase", mapOf("category" to "shoes"), time, "s1", null)

    /** Both engines run the state-sync script's calls and hand its state changes and errors back. */
    @Test
    fun bothEnginesRunTheStateSyncContract() {
        for (optimisedChance in listOf(0, 100)) {
            val engine = RhinoEngineFactory(Moshi.Builder().build()).create(optimisedChance)
            val changes = mutableListOf<String>()
            val errors = mutableListOf<String>()
            engine.setCallbacks({ changes += it }, { errors += it })
            engine.create(script)
            assertEquals(setOf("1", "2", "session_reader", "recent_buyer", "lookalike", "tpd_sports"), engine.getQueryIds())

            engine.setEventsCache(listOf(purchase("2026-01-01T10:00:00.000Z")))
            engine.updateInternalState(emptyMap())
            engine.init(Environment(sessionId = "s1"), "{}")
            engine.processEvents(listOf(purchase("2026-01-01T10:01:00.000Z")))
            assertTrue(engine::class.simpleName, changes.last().contains("\"2\":{\"checksum\":\"c-shopper-1\",\"state\":{\"matches\":[[1767261600000,\"s1\"],[1767261660000,\"s1\"]]},\"result\":{\"result\":true}"))

            engine.evaluate("SDK.errors('from the script')")
            assertEquals(listOf("from the script"), errors)
            engine.close()
        }
    }
}
