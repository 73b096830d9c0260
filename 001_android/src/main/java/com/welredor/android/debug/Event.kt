/*
 * Debug action describing a named event with optional view id.
 */
package com.welredor.android.debug

interface Event : DebugAction {
    val name: String
    val viewId: String?
    val properties: Map<String, Any?>
}
