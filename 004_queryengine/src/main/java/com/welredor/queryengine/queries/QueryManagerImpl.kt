/*
 * Implements QueryManager by handing each state-changing call to a QueryWorker through
 * doOperation, which catches any throwable and merges the returned query states into a copy of the
 * given UserState. One Munger instance is shared by the worker, delta calculation and external
 * state joining. calculateDelta and updateExternalState exchange JSON maps keyed by query id and
 * then by that query's metadata string, so state is only applied or diffed when it matches the
 * current metadata.
 */
package com.welredor.queryengine.queries

import com.welredor.queryengine.Event
import com.welredor.queryengine.PropertyType
import com.welredor.queryengine.state.CRDTState
import com.welredor.queryengine.state.Munger
import com.welredor.queryengine.state.Serialize
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class QueryManagerImpl<P : Any>(
  rawQueries: Map<String, ExternalQuery<P>>,
  queriesByEvent: Map<String, List<String>>,
  propertyType: PropertyType<P>,
  private val queryMetadataMap: Map<String, String>
) : QueryManager<P> {
  private val munger: Munger = Munger()

  private val queryWorker: QueryWorker<P> =
    QueryWorker(rawQueries, queryMetadataMap, queriesByEvent, propertyType, munger)

  override val queryIds: Set<String>
    get() = queryMetadataMap.keys

  override fun init(
    userState: UserState,
    sessionId: String,
    eventsCache: List<Event<P>>
  ): QueryManager.Result {
    return doOperation(userState) {
      queryWorker.bootstrap(
        userState.internalQueryStates,
        userState.externalStateMap,
        userState.effects,
        PartialEnvironment(sessionId),
        eventsCache
      )
    }
  }

  override fun updateEnvironment(
    userState: UserState,
    environment: PartialEnvironment
  ): QueryManager.Result {
    return doOperation(userState) {
      // An empty environment only refreshes the external state
      if (environment == PartialEnvironment()) {
        queryWorker.updateExternalState(
          userState.internalQueryStates,
          userState.externalStateMap,
          userState.effects
        )
      } else {
        queryWorker.updateEnvironment(
          userState.internalQueryStates,
          userState.externalStateMap,
          userState.effects,
          environment,
          setSegmentActivationWithStateMap(userState)
        )
      }
    }
  }

  override fun process(userState: UserState, events: List<Event<P>>): QueryManager.Result {
    return doOperation(userState) {
      queryWorker.processMany(
        userState.internalQueryStates,
        userState.externalStateMap,
        userState.effects,
        events
      )
    }
  }

  override fun calculateDelta(stateMap: QueryStates, lastSent: QueryStates): String {
    // Ids missing from queryMetadataMap produce null here and are dropped by mapNotNull, so only
    // known queries are sent.
    val delta: Map<String, Map<String, CRDTState>?> = stateMap.queries.mapNotNull { (id, ast) ->
      queryMetadataMap[id]?.let { metadata ->
        val existingState = lastSent.queries[id]
        // A diff is taken only when the last sent state was tagged with the current metadata; if
        // it is missing or was sent under other metadata, the whole state is sent again.
        val deltaState = if (existingState != null && existingState.checksum == metadata) {
          munger.delta(ast.state, existingState.state)
        } else {
          ast.state
        }

        // Queries whose result is CRDTState.Null are left out of the encoded map entirely.
        if (deltaState == CRDTState.Null) null
        else id to mapOf(metadata to deltaState)
      }
    }.toMap()

    return Json.encodeToString(delta)
  }

  override fun updateExternalState(
    userState: UserState,
    stateMap: String
  ): Pair<QueryManager.Result, String> {
    val externalStateMap: Map<String, Map<String, CRDTState>?> =
      if (stateMap == "null") {
        emptyMap()
      } else {
        Json.decodeFromString(stateMap)
      }

    // Keeps known ids and, for each, only the state stored under its current metadata; with q1
    // mapped to m1, {"q1": {"m1": s}} gives q1 to s, while {"q1": {"m2": s}} gives nothing.
    val extDeltaMapCurrentChecksum =
      externalStateMap.mapNotNull { (id, states) -> queryMetadataMap[id]?.let { id to states } }
        .mapNotNull { (id, stateMap) ->
          stateMap?.get(queryMetadataMap[id])?.let { id to it }
        }.toMap()

    val currentExternalStateMap: QueryExternalState = userState.externalStateMap
    val accumulatedErrors = mutableListOf<String>()

    val newExternalStateMap = merge(currentExternalStateMap, extDeltaMapCurrentChecksum)
      .mapValues { (id, newState) ->
        val currentState = currentExternalStateMap[id]

        currentState?.let {
          // A failed join keeps the current state and records an error, so other queries are still
          // updated.
          try {
            munger.join(newState, it)
          } catch (t: Throwable) {
            accumulatedErrors += "Failed to join external state. Had $it, received $newState. $t"

            it
          }
        } ?: newState
      }

    val result = QueryManager.Result(
      userState.copy(externalStateMap = newExternalStateMap),
      accumulatedErrors
    )

    // The merged map is also returned as JSON, each state converted with Serialize.toJson.
    val s = Json.encodeToString(
      newExternalStateMap.mapValues { Serialize.toJson(it.value) }
    )
    return result to s
  }

  /**
   * Passes a bound reference so the worker can record segment activation on this UserState.
   */
  private fun setSegmentActivationWithStateMap(userState: UserState): (String, String, String) -> Unit =
    userState::setSegmentActivation

  private fun doOperation(
    userState: UserState,
    op: () -> QueryWorker.Result
  ): QueryManager.Result {

    val result = try {
      op()
    } catch (t: Throwable) {
      QueryWorker.Result.create(
        emptyMap(),
        listOf("Error executing operation: $t")
      )
    }

    return QueryManager.Result(
      userState.copy(internalQueryStates = merge(userState.internalQueryStates, result.queries)),
      result.errors
    )
  }
}
