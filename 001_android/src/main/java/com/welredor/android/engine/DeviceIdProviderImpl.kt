package com.welredor.android.engine

import arrow.core.None
import arrow.core.Some
import arrow.core.toOption
import com.welredor.android.common.NamedRepositoryAdapter

internal class DeviceIdProviderImpl(
    repository: NamedRepositoryAdapter<String>,
    deviceIdGeneratorFunc: () -> String
) : DeviceIdProvider {

    // Reuses the stored device id, or generates and stores a new one on first access
    override val deviceId: DeviceId by lazy {
        // Only a null from the repository generates an id. lazy's synchronized default runs this
        // block once per instance.
        val deviceId = repository.get().toOption().fold(
            ifEmpty = {
                val newDeviceId = deviceIdGeneratorFunc()
                repository.store(newDeviceId)
                return@fold newDeviceId
            },
            ifSome = { return@fold it }
        )

        DeviceId(deviceId)
    }
}
