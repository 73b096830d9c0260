/*
 * Gives a String its own compile-time type through an inline value class.
 */
package com.welredor.queryengine.queries

@JvmInline
value class EventIdentifier(val value: String)
