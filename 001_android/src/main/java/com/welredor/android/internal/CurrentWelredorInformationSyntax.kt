/*
 * Keeps segments, reactions, cohorts and activations as nullable in-memory caches, each backed by
 * a named repository adapter. Each current getter loads from its adapter on first read. Each
 * setter writes both the cache and the adapter, so later reads come from memory. The implementer
 * supplies the backing vars, adapters, logger and dependencies.
 */
package com.welredor.android.internal

import arrow.core.Option
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.logging.Logger

internal interface CurrentWelredorInformationSyntax {
    val logger: Logger

    var _currentSegments: List<Int>?
    val segmentsAdapter: NamedRepositoryAdapter<List<Int>>

    var _currentReactions: Map<String, List<Int>>?
    val reactionsAdapter: NamedRepositoryAdapter<Map<String, List<Int>>>

    var _currentCohorts: List<String>?
    val cohortsAdapter: NamedRepositoryAdapter<List<String>>

    var _currentActivations: Map<String, List<String>>?
    val activationsAdapter: NamedRepositoryAdapter<Map<String, List<String>>>

    fun dependencies(): Option<RunningDependencies>

    /**
     * Yields null when dependencies() is empty, otherwise the id from userIdStorage.
     */
    fun currentUserId() = dependencies().map { it.userIdStorage.userId() }.orNull()

    val currentSegments: List<Int>
        get() {
            // Null means not loaded yet; if the adapter also returns null the cache stays null, so
            // the next read asks the adapter again and this read yields an empty list.
            if (_currentSegments == null) {
                _currentSegments = segmentsAdapter.get()
            }

            return _currentSegments ?: emptyList()
        }

    /**
     * The cache is updated before persisting, so reads after this call see the new list without
     * going back to the adapter.
     */
    fun setSegments(segments: List<Int>) {
        _currentSegments = segments
        segmentsAdapter.store(segments)
    }

    val currentReactions: Map<String, List<Int>>
        get() {
            if (_currentReactions == null) {
                _currentReactions = reactionsAdapter.get()
            }

            return _currentReactions ?: emptyMap()
        }

    fun setReactions(reactions: Map<String, List<Int>>) {
        _currentReactions = reactions
        reactionsAdapter.store(reactions)
    }

    val currentCohorts: List<String>
        get() {
            if (_currentCohorts == null) {
                _currentCohorts = cohortsAdapter.get()
            }

            return _currentCohorts ?: emptyList()
        }

    fun setCohorts(cohorts: List<String>) {
        _currentCohorts = cohorts
        cohortsAdapter.store(cohorts)
    }

    val currentActivations: Map<String, List<String>>
        get() {
            if (_currentActivations == null) {
                _currentActivations = activationsAdapter.get()
            }

            return _currentActivations ?: emptyMap()
        }

    fun setActivations(activations: Map<String, List<String>>) {
        _currentActivations = activations
        activationsAdapter.store(activations)
    }
}
