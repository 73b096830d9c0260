/*
 * Function object that closes whatever EventSyncEngine it is given and returns nothing.
 */
package com.welredor.android.engine

private object CloseEngine : (EventSyncEngine) -> Unit {
    override fun invoke(engine: EventSyncEngine) = engine.close()
}
