/*
 * Wraps a String in its own type; @JvmInline usually keeps it unboxed.
 */
package com.welredor.android

import kotlin.jvm.JvmInline

@JvmInline
value class ViewId(val value: String)
