/*
 * Read-only access to the recorded page context (title, URL, domain, referrer and view id) and the
 * assembled client info.
 */
package com.welredor.android.context

import com.welredor.android.event.api.model.ClientInfo

internal interface ClientContextProvider {
    fun title(): String?
    fun url(): String?
    fun domain(): String?
    fun referrer(): String?
    fun viewId(): String?
    fun clientInfo(): ClientInfo
}
