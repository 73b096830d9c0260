/*
 * Feeds one Triple of third-party data, lookalikes and a user id with segments into the tracker's
 * updateData.
 */
package com.welredor.android.engine

import com.welredor.android.engine.model.LookalikeData

internal data class UpdateEngineData(
    private val engine: StateSyncEngineStateTracker
) : (Triple<Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>) -> Unit {
    override fun invoke(engineData: Triple<Map<String, List<String>>, LookalikeData, Pair<String, Set<String>>>) {
        val thirdPartyData = engineData.first
        val lookalikes = engineData.second
        val (userId, segments) = engineData.third

        // Arguments are reordered: the user id comes first and the segments last.
        return engine.updateData(userId, thirdPartyData, lookalikes, segments)
    }
}
