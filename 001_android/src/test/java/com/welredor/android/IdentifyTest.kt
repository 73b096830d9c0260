package com.welredor.android

import com.welredor.android.identity.AliasProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class IdentifyTest {

    private class CrmAliasProvider : AliasProvider("crm") {
        fun set(id: String) = setAlias(id)
    }

    @Suppress("UNCHECKED_CAST")
    private fun SdkRun.sentAliases() = backend.received("identities")
        .flatMap { (it as Map<*, *>)["aliases"] as List<Map<String, Any?>> }
        .map { it["tag"] to it["id"] }.toSet()

    @Test
    fun identitiesAliasesAndProvidersReachIdentifyAndTheBackendsUserIdIsKept() {
        val crm = CrmAliasProvider()
        SdkRun(
            identity = "reader@example.com",
            customAliases = listOf(Alias.create("email", "fan@example.com", priority = 1)),
            aliasProviders = listOf(crm)
        ).use { run ->
            // Calls made while the SDK starts may run alongside its queued ones, so the test waits for the start.
            run.awaitTrue("the starting identity identified") { ("default" to "reader@example.com") in run.sentAliases() }
            // The first identify carries the SDK's own user id; the stand-in answers aliases it hasn't met with a new one.
            val firstUser = (run.backend.received("identities").first() as Map<*, *>)["user_id"]
            crm.set("42")
            run.welredor.setIdentity("phone-1", 2, Date(System.currentTimeMillis() + 60_000))
            // An alias that has already expired is dropped, not sent.
            run.welredor.setIdentity(
                listOf(Alias.create("device", "d-7"), Alias.create("old", "gone", expiry = Date(System.currentTimeMillis() - 60_000)))
            )
            run.awaitTrue("every alias identified") {
                run.sentAliases().containsAll(
                    setOf("default" to "phone-1", "email" to "fan@example.com", "crm" to "42", "device" to "d-7")
                )
            }
            run.awaitTrue("the backend's user id becomes the SDK's") { run.welredor.currentUserId() != firstUser }
            assertEquals(false, run.sentAliases().any { it.second == "gone" })
            // A negative priority is refused on the caller's thread; reserved tags cannot be made.
            assertThrows(IllegalArgumentException::class.java) { run.welredor.setIdentity("x", -1, null) }
            assertThrows(IllegalArgumentException::class.java) { Alias.create("idfa", "x") }
            assertNotEquals("", run.welredor.currentUserId())
        }
    }
}
