/*
 * Function object that closes the StateSyncEngine passed to it, returning Unit.
 */
package com.welredor.android.engine

internal object CloseStateSyncEngine : (StateSyncEngine) -> Unit {
    override fun invoke(it: StateSyncEngine) = it.close()
}
