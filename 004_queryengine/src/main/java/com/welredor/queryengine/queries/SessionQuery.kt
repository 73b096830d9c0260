/*
 * Reads the current session id from a query effect; the id may be null.
 */
package com.welredor.queryengine.queries

private object SessionQuery : (QueryEffect) -> String? {

    override fun invoke(it: QueryEffect) = (it.currentSession)

}
