package com.welredor.android.activations

import kotlinx.coroutines.flow.Flow

/**
 * The cohorts the user is in for each activation type.
 */
internal interface ActivationsProvider {
    fun activations(): Flow<Map<String, List<String>>>
}
