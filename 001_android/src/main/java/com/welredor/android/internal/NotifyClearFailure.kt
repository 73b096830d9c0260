/*
 * Suspending helper that passes a clear failure's throwable to the onFailure callback.
 */
package com.welredor.android.internal

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.notifyClearFailure(onFailure: (Throwable) -> Unit, throwable: Throwable) =
    onFailure(throwable)
