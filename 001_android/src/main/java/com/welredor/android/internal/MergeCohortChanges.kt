/*
 * Joins two string lists in order, qs entries first, keeping any duplicates.
 */
package com.welredor.android.internal

internal fun mergeCohortChanges(qs: List<String>, clmc: List<String>) = qs + clmc
