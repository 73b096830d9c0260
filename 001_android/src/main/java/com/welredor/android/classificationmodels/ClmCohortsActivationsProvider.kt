/*
 * Converts a segmentation response, even a null one, into activations; null gives two empty lists,
 * and the cohorts field is dropped.
 */
package com.welredor.android.classificationmodels

import com.welredor.android.classificationmodels.api.model.ClmSegmentationResponse

internal fun ClmSegmentationResponse?.toClmActivations(): ClassificationModelActivations =
    ClassificationModelActivations(
        gamActivations = this?.gam ?: emptyList(),
        xandrActivations = this?.xandrSsp ?: emptyList()
    )
