/*
 * Declares how per-user query state is driven: a user state is initialized from a session and
 * cached events, then advanced by environment changes, new events or an external delta string.
 * Each of these returns a Result holding the new user state and its error messages. The create
 * factory builds a QueryManagerImpl.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.Event
import com.welredor.queryengine.PropertyType
import com.welredor.queryengine.interpreter.Interpreter

interface QueryManager<P: Any> {
    val queryIds: Set<String>

    fun init(
        userState: UserState,
        sessionId: String,
        eventsCache: List<Event<P>>,
    ): Result

    fun updateEnvironment(userState: UserState, environment: PartialEnvironment): Result

    /**
     * Runs events through the interpreter.
     */
    fun process(
        userState: UserState,
        events: List<Event<P>>,
    ): Result

    fun calculateDelta(stateMap: QueryStates, lastSent: QueryStates): String

    /**
     * Combine a delta state into the given user state.
     */
    fun updateExternalState(userState: UserState, stateMap: String): Pair<Result, String>

    data class Result(
        val userState: UserState,
        val errors: List<String>,
    )

    companion object {
        @JvmStatic
        fun <P : Any> create(
            project: ProjectDefinition,
            propertyType: PropertyType<P>
        ): QueryManager<P> {
            // project.queries is used twice: the Interpreter parses it into the query program, and
            // its eventSegments are passed on separately.
            return QueryManagerImpl(
                Interpreter(propertyType).parse(project.queries),
                project.queries.eventSegments,
                propertyType,
                project.queriesMetadata,
            )
        }
    }
}
