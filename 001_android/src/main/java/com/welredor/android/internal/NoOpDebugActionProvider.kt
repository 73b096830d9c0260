/*
 * Supplies a new NoOpDebugAction instance on every call rather than a shared one.
 */
package com.welredor.android.internal

import com.welredor.android.debug.NoOpDebugAction

internal object NoOpDebugActionProvider : () -> NoOpDebugAction {
    override fun invoke() = NoOpDebugAction()
}
