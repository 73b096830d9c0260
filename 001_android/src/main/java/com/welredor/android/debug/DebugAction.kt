package com.welredor.android.debug

import kotlinx.coroutines.flow.Flow
import java.util.Date

/**
 * Something the SDK did, recorded for the debug view with the time it happened.
 */
interface DebugAction {
    val time: Date
}

/**
 * The recorded actions, newest first.
 */
interface DebugActionProvider {
    val debugActions: Flow<List<DebugAction>>
}

/**
 * How the backend answered a published event or identity.
 */
interface ServerResponse {
    val statusString: String
}
