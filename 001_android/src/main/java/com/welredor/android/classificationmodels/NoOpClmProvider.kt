/*
 * Implements both provider interfaces with cold flows that emit one empty result on each
 * collection and then complete, so callers never receive cohorts or activations.
 */
package com.welredor.android.classificationmodels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

public class NoOpClmProvider : ClmCohortsProvider, ClmActivationsProvider {
    override fun classificationModelCohorts(): Flow<List<String>> = flow {
        emit(emptyList())
    }

    override fun classificationModelActivations(): Flow<ClassificationModelActivations> = flow {
        emit(ClassificationModelActivations(emptyList(), emptyList()))
    }
}
