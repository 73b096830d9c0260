/*
 * Closeable handle that every TriggersProvider registration method returns.
 */
package com.welredor.android

import java.io.Closeable

interface TriggerAction : Closeable
