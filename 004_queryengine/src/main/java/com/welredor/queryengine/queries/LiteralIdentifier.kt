/*
 * Wraps a nullable String in an inline value class, so null is allowed.
 */
package com.welredor.queryengine.queries

@JvmInline
value class LiteralIdentifier(val value: String?)
