/*
 * Suspending helper that simply invokes the onSuccess callback and returns its result.
 */
package com.welredor.android.internal

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.notifyClearSuccess(onSuccess: () -> Unit) =
    onSuccess()
