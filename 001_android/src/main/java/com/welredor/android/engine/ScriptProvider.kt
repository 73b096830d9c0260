/*
 * Exposes the script text as a stream of strings.
 */
package com.welredor.android.engine

import io.reactivex.Observable

interface ScriptProvider {
    val script: Observable<String>
}
