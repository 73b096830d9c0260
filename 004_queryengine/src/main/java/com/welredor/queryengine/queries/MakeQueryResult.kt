/*
 * Wraps a query's result, read as a Boolean, in a QueryResult.
 */
package com.welredor.queryengine.queries

private class MakeQueryResult(private val query: Query<Any?, Any>) : (QueryEffect, Any?) -> QueryResult {
    override fun invoke(eff: QueryEffect, m: Any?) =
        QueryResult(query.result(eff, m).asBoolean())
}
