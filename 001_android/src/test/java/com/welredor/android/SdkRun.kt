package com.welredor.android

import com.welredor.android.identity.AliasProvider
import com.welredor.android.internal.Sdk
import com.welredor.android.rhinoengine.RhinoEngineFactory
import com.welredor.stubs.backend.Backend
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.Closeable
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.concurrent.thread

internal const val NATIVE = "11111111-1111-4111-8111-111111111111"
internal const val RHINO = "22222222-2222-4222-8222-222222222222"
internal const val OPTIMISED = "33333333-3333-4333-8333-333333333333"
internal const val EVENT_SYNC = "44444444-4444-4444-8444-444444444444"
internal const val DISABLED = "55555555-5555-4555-8555-555555555555"

/** A workspace's API key in stubs/data/workspaces.json: its id with an "a" in front. */
internal fun keyOf(workspace: String) = "a" + workspace.drop(1)

/** The stores are read off the main thread, as the SDK itself does. */
internal fun <T> onWorker(work: () -> T): T {
    var result: Result<T>? = null
    thread { result = runCatching(work) }.join()
    return result!!.getOrThrow()
}

/** The SDK started the way an app starts it, against the backend stand-in on 127.0.0.1. */
internal class SdkRun(
    workspace: String = NATIVE,
    apiKey: String = keyOf(workspace),
    aliasProviders: List<AliasProvider> = emptyList(),
    identity: String? = null,
    customAliases: List<Alias> = emptyList(),
    val backend: Backend = Backend(File("../stubs/data")).start()
) : Closeable {
    val welredor = Welredor(
        RuntimeEnvironment.getApplication(),
        UUID.fromString(workspace),
        UUID.fromString(apiKey),
        aliasProviders,
        identity,
        customAliases,
        engineFactoryCreator = { RhinoEngineFactory(it) },
        baseUrl = backend.apiUrl,
        cdnBaseUrl = backend.cdnUrl
    )

    fun events(name: String) = backend.received("events").map { it as Map<*, *> }.filter { it["name"] == name }

    /** Waits for the SDK's background work, running the main looper meanwhile. */
    fun awaitTrue(message: String, seconds: Int = 20, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
        assertTrue(message, condition())
    }

    /** Waits for the start and for the queue to take its dependencies, after which calls run at once. */
    fun awaitStarted() = awaitTrue("the SDK started") { welredor.sessionId() != null && queueResolved() }

    private fun queueResolved(): Boolean {
        val queue = Sdk::class.java.getDeclaredField("functionQueue").apply { isAccessible = true }.get(welredor.sdk)
        val dependencies = queue.javaClass.getDeclaredField("dependencies").apply { isAccessible = true }.get(queue)
        return (dependencies as WeakReference<*>?)?.get() != null
    }

    override fun close() {
        welredor.close()
        backend.stop()
    }
}
