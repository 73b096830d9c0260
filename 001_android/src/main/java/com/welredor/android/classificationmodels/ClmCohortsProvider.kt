/*
 * Flows of the classification models' cohorts and their activations.
 */
package com.welredor.android.classificationmodels

import kotlinx.coroutines.flow.Flow

interface ClmCohortsProvider {
    fun classificationModelCohorts(): Flow<List<String>>
}

interface ClmActivationsProvider {
    fun classificationModelActivations(): Flow<ClassificationModelActivations>
}
