/*
 * Gives each persisted value a fixed string key and builds a typed storage adapter for it. Each
 * keyed object's repository method calls createRepo with a reflective Type built by Moshi's
 * Types.newParameterizedType, or with no Type for plain strings. createRepo asks the supplied
 * factory for a matching adapter and wraps it, together with the object's key, in
 * NamedRepositoryAdapterImpl. The parameterized Types carry generic element types, such as the Int
 * inside List<Int>, that erased class literals alone would lose. Every repository call builds a
 * new wrapper; nothing is cached here.
 */
package com.welredor.android.common

import com.welredor.android.engine.model.QueryState
import com.welredor.android.state.PersistedState
import com.squareup.moshi.Types
import java.lang.reflect.Type
import java.util.Date
import kotlin.Pair

/**
 * The key string is what createRepo hands to each wrapper. Every object in this sealed hierarchy
 * uses a distinct string, and a new object should keep it that way so two values never share one
 * name.
 */
sealed class RepositoryKey(val key: String) {

    /**
     * Version and Configuration have no repository method, so here they only supply a key.
     */
    object Version : RepositoryKey("version")

    object UserId : RepositoryKey("userId") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<String> =
            createRepo(factory)
    }

    /**
     * The stored name is "script", not the object's name. Renaming the object leaves the key
     * alone, but editing the string changes the name passed on.
     */
    object EventSyncScript : RepositoryKey("script") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<String> =
            createRepo(factory)
    }

    object SessionId : RepositoryKey("sessionId") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<String> =
            createRepo(factory)
    }

    /**
     * Uses the string adapter, so this timestamp is held as a String rather than a number or Date.
     */
    object LastActivityTimestamp : RepositoryKey("lastActivityTimestamp") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<String> =
            createRepo(factory)
    }

    object Configuration : RepositoryKey("configuration")

    object CachedSegments : RepositoryKey("cachedSegments") {
        /**
         * Int::class.javaObjectType is java.lang.Integer. Type arguments must be reference types,
         * so List<Int> is described as List<Integer>; the primitive Int::class.java would not
         * describe the stored element.
         */
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<List<Int>> =
            createRepo(factory, Types.newParameterizedType(List::class.java, Int::class.javaObjectType))
    }

    object CachedReactions : RepositoryKey("cachedReactions") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<Map<String, List<Int>>> =
            createRepo(
                factory,
                Types.newParameterizedType(
                    Map::class.java,
                    String::class.java,
                    Types.newParameterizedType(List::class.java, Int::class.javaObjectType)
                )
            )
    }

    object CachedCohorts : RepositoryKey("cachedCohorts") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<List<String>> =
            createRepo(factory, Types.newParameterizedType(List::class.java, String::class.java))
    }

    object CachedActivations : RepositoryKey("cachedActivations") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<Map<String, List<String>>> = createRepo(
            factory,
            Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                Types.newParameterizedType(List::class.java, String::class.java)
            )
        )
    }

    object UserIdToLatestFetchedEventTime : RepositoryKey("userIdToLatestFetchedEventTime") {
        /**
         * Pair is kotlin.Pair, imported explicitly, so the factory must be able to supply an
         * adapter for kotlin.Pair holding a String and a Date.
         */
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<Pair<String, Date>> =
            createRepo(
                factory,
                Types.newParameterizedType(
                    Pair::class.java,
                    String::class.java,
                    Date::class.java
                )
            )
    }

    /**
     * The key string ends in "FetchMillis" and does not match the object name; the string is what
     * gets stored.
     */
    object UserIdToLastEventFetchInMillis : RepositoryKey("userIdToLastEventFetchMillis") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<Pair<String, Long>> =
            createRepo(
                factory, Types.newParameterizedType(
                    Pair::class.java,
                    String::class.java,
                    Long::class.javaObjectType
                )
            )
    }

    object LookalikeData : RepositoryKey("lookalikeData") {
        /**
         * The model class is fully qualified because inside this object the bare name
         * LookalikeData refers to the object itself.
         */
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<com.welredor.android.engine.model.LookalikeData> =
            createRepo(factory, com.welredor.android.engine.model.LookalikeData::class.java)
    }

    object ThirdPartyData : RepositoryKey("thirdPartyData") {
        /**
         * The type is nested three levels deep: a Pair whose first part is a String-to-String map
         * and whose second part maps each String to a List<String>.
         */
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<Pair<Map<String, String>, Map<String, List<String>>>> =
            createRepo(
                factory,
                Types.newParameterizedType(
                    Pair::class.java,
                    Types.newParameterizedType(
                        Map::class.java,
                        String::class.java,
                        String::class.java
                    ),
                    Types.newParameterizedType(
                        Map::class.java,
                        String::class.java,
                        Types.newParameterizedType(List::class.java, String::class.java)
                    )
                )
            )
    }

    object UserIdToMetricChance : RepositoryKey("userIdToMetricChance") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<Pair<String, Int>> =
            createRepo(
                factory,
                Types.newParameterizedType(
                    Pair::class.java,
                    String::class.java,
                    Int::class.javaObjectType
                )
            )
    }

    object QueryStates : RepositoryKey("queryStates") {
        /**
         * QueryStates and InternalQueryStates build the same Pair-of-String-and-map shape. Only
         * the map's value class differs: EventSyncQueryState here, StateSyncQueryState below.
         */
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<Pair<String, Map<String, QueryState.EventSyncQueryState>>> =
            createRepo(
                factory,
                Types.newParameterizedType(
                    Pair::class.java,
                    String::class.java,
                    Types.newParameterizedType(
                        Map::class.java,
                        String::class.java,
                        QueryState.EventSyncQueryState::class.java
                    )
                )
            )
    }

    object InternalQueryStates : RepositoryKey("internalQueryStates") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<Pair<String, Map<String, QueryState.StateSyncQueryState>>> =
            createRepo(
                factory,
                Types.newParameterizedType(
                    Pair::class.java,
                    String::class.java,
                    Types.newParameterizedType(
                        Map::class.java,
                        String::class.java,
                        QueryState.StateSyncQueryState::class.java
                    )
                )
            )
    }

    object ExternalQueryStates : RepositoryKey("externalQueryStates") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<Pair<String, String>> =
            createRepo(factory, Types.newParameterizedType(Pair::class.java, String::class.java, String::class.java))
    }

    object MigratedLegacyQueryStates : RepositoryKey("migratedLegacyQueryStates") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<Pair<String, String>> = createRepo(
            factory,
            Types.newParameterizedType(Pair::class.java, String::class.java, String::class.java)
        )
    }

    object LastSentState : RepositoryKey("lastSentState") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<PersistedState> =
            createRepo(factory, PersistedState::class.java)
    }

    object DeviceId : RepositoryKey("deviceId") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<String> =
            createRepo(factory)
    }

    /**
     * The object is named EventSyncMigrationChance but is stored under "stateSyncChance". Its Int
     * is boxed to Integer for the same reason as the list elements above.
     */
    object EventSyncMigrationChance : RepositoryKey("stateSyncChance") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<Int> =
            createRepo(factory, Int::class.javaObjectType)
    }

    object StateSyncScript : RepositoryKey("stateSyncScript") {
        fun repository(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<String> =
            createRepo(factory)
    }

    /**
     * Nothing here checks that type describes T. Each caller's declared return type fixes T, so
     * the Type it passes must have the same shape. For example, CachedSegments pairs
     * NamedRepositoryAdapter<List<Int>> with List<Integer>.
     */
    protected fun <T> createRepo(
        factory: RepositoryAdapterFactory,
        type: Type
    ): NamedRepositoryAdapter<T> {
        val adapter: RepositoryAdapter<T> = factory.adapter(type)
        return NamedRepositoryAdapterImpl(key, adapter)
    }

    /**
     * This overload covers plain String values. It needs no Type because the factory exposes a
     * dedicated string adapter.
     */
    protected fun createRepo(factory: RepositoryAdapterFactory): NamedRepositoryAdapter<String> =
        NamedRepositoryAdapterImpl(key, factory.stringAdapter())
}

/**
 * Builds the same kind of Type the objects above build inline. For example,
 * stringPairTypeOf(Long::class.javaObjectType) describes Pair<String, Long>, the shape
 * UserIdToLastEventFetchInMillis uses. Pass boxed classes for Kotlin primitives.
 */
fun stringPairTypeOf(right: Type): Type =
    Types.newParameterizedType(Pair::class.java, String::class.java, right)

fun pairTypeOf(left: Type, right: Type): Type =
    Types.newParameterizedType(Pair::class.java, left, right)

/**
 * mapTypeOf and stringMapTypeOf differ only in whether the key type is fixed to String.
 * stringMapTypeOf(listTypeOf(String::class.java)) gives the Map<String, List<String>> used by
 * CachedActivations.
 */
fun stringMapTypeOf(value: Type): Type =
    Types.newParameterizedType(Map::class.java, String::class.java, value)

fun mapTypeOf(key: Type, value: Type): Type =
    Types.newParameterizedType(Map::class.java, key, value)

/**
 * Wraps a single element type in List. For example, listTypeOf(Int::class.javaObjectType) matches
 * the CachedSegments type.
 */
fun listTypeOf(value: Type): Type =
    Types.newParameterizedType(List::class.java, value)
