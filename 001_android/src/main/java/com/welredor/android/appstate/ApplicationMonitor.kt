/*
 * Forwards Android trim-memory callbacks to an ApplicationStateTracker while the Completable from
 * monitor is subscribed, registering the listener on subscribe and unregistering it on disposal.
 */
package com.welredor.android.appstate

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration

import io.reactivex.Completable

internal class ApplicationMonitor(
    private val application: Application,
    private val applicationStateTracker: ApplicationStateTracker
) {

    private val componentListener = object : ComponentCallbacks2 {
        // Only trim-memory levels are forwarded; low-memory and configuration callbacks do
        // nothing.
        override fun onLowMemory() {}
        override fun onConfigurationChanged(newConfig: Configuration) {}
        override fun onTrimMemory(level: Int) {
            applicationStateTracker.trimMemory(level)
        }
    }

    fun monitor(): Completable =
        Completable.create { emitter ->
            application.registerComponentCallbacks(componentListener)
            // The Completable never completes by itself, so disposal is the only way to
            // unregister.
            emitter.setCancellable {
                application.unregisterComponentCallbacks(componentListener)
            }
        }
}
