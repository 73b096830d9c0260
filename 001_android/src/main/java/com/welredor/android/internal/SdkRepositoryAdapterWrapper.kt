/*
 * Forwards repository calls to whatever adapter wraps returns at each call, so reads give null
 * while no adapter is present.
 */
package com.welredor.android.internal

import arrow.core.Option
import com.welredor.android.common.NamedRepositoryAdapter

internal class SdkRepositoryAdapterWrapper<T>(
    private val wraps: () -> Option<NamedRepositoryAdapter<T>>,
    private val name: String
) : NamedRepositoryAdapter<T> {
    override fun get(): T? = wraps().fold({ null }, { it.get() })

    /**
     * A write with no adapter present throws an IllegalStateException that names the repository,
     * rather than being dropped silently.
     */
    override fun store(value: T?) =
        wraps().fold({ throw IllegalStateException("$name not initialised - cannot write") }, { it.store(value) })

    override fun getRaw(): String? = wraps().fold({ null }, { it.getRaw() })
}
