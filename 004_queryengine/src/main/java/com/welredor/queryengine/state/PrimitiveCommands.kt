/*
 * Wraps a list of PrimitiveOperation commands as its own distinct type.
 */
package com.welredor.queryengine.state

import kotlin.jvm.JvmInline

@JvmInline
value class PrimitiveCommands(
    val commands: List<PrimitiveOperation>
)
