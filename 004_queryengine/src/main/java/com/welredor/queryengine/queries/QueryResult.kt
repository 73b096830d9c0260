/*
 * Serializable holder for a single boolean query result.
 */
package com.welredor.queryengine.queries

import kotlinx.serialization.Serializable

@Serializable
data class QueryResult(
  val result: Boolean
)
