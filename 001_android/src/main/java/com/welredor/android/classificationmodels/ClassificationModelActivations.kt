/*
 * Bundles two lists of activation strings into one value.
 */
package com.welredor.android.classificationmodels

public data class ClassificationModelActivations(
    val gamActivations: List<String>,
    val xandrActivations: List<String>
)
