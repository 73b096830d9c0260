/*
 * Checks how AliasProvider hands its alias and errors to whichever service is registered. The
 * Provider subclass exposes the protected calls, and Service records each call it receives as a
 * string. A service registered late receives the latest error and then the latest alias;
 * registering null detaches the current one.
 */
package com.welredor.android.identity

import org.junit.Assert.assertEquals
import org.junit.Test

class AliasProviderTest {

    /**
     * Exposes the protected setAlias, clearAlias and reportError so the test can drive them.
     */
    private class Provider : AliasProvider("crm") {
        fun set(id: String) = setAlias(id)
        fun clear() = clearAlias()
        fun fail(error: Throwable) = reportError(error)
    }

    private class Service : AliasProvider.Service {
        val calls = mutableListOf<String>()
        override fun setAlias(tag: String, identity: String) { calls += "set $tag $identity" }
        override fun clearAlias(tag: String) { calls += "clear $tag" }
        override fun reportError(tag: String, throwable: Throwable) { calls += "error $tag ${throwable.message}" }
    }

    @Test
    fun aLateServiceGetsTheLatestAliasAndErrorAndADetachedOneNothing() {
        val provider = Provider()
        val fetching = Service().also { provider.register(it) }
        // Nothing was set yet, so registering hands the service nothing.
        assertEquals(emptyList<String>(), fetching.calls)
        // Registering null detaches the first service, which gets nothing from then on.
        provider.register(null)

        provider.fail(IllegalStateException("first"))
        provider.fail(IllegalStateException("second"))
        provider.set("42")
        val late = Service().also { provider.register(it) }
        // Only the latest error is handed over, before the alias.
        assertEquals(listOf("error crm second", "set crm 42"), late.calls)

        provider.clear()
        assertEquals("clear crm", late.calls.last())
        // After a clear, a new service receives only the clear: the earlier alias and error are no
        // longer handed over.
        assertEquals(listOf("clear crm"), Service().also { provider.register(it) }.calls)
        assertEquals(emptyList<String>(), fetching.calls)
    }
}
