/*
 * Gives a list of strings its own distinct type, usually represented at runtime as the bare list.
 */
package com.welredor.queryengine.queries

@JvmInline
value class PropertyIdentifier(val value: List<String>)
