/*
 * Uploads pairs of user id and legacy state string, keeping the latest pair in the repository
 * until its post succeeds. synchronise replays the stored pair, then follows pairs pushed by
 * postLegacyState, tags each with the device id and posts it. Both writers lock on the repository.
 * A failed post is logged and swallowed, which leaves the pair stored for a later synchronise.
 */
package com.welredor.android.state

import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.engine.DeviceIdProvider
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.state.api.QueryStateApi
import com.welredor.android.state.api.model.StateBody
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

internal class LegacyStateSynchroniserImpl(
    private val migratedLegacyStateRepository: NamedRepositoryAdapter<Pair<String, String>>,
    private val deviceIdProvider: DeviceIdProvider,
    private val api: QueryStateApi,
    private val networkErrorHandler: NetworkErrorHandler
) : LegacyStateSynchroniser {
    /**
     * This subject is never completed here, so the Completable from synchronise does not complete
     * on its own.
     */
    private val subject = PublishSubject.create<Pair<String, String>>()

    /**
     * The stored pair is read when synchronise is called, not on subscription, and the subject
     * drops any pair pushed before subscription.
     */
    override fun synchronise(): Completable =
        persistedLegacyState()
            .toObservable()
            .concatWith(subject)
            .subscribeOn(Schedulers.io())
            .map { (userId, legacyState) -> Triple(userId, legacyState, deviceIdProvider.deviceId.value) }
            .flatMapCompletable { (userId, legacyState, deviceId) ->
                post(deviceId = deviceId, userId = userId, legacyState = legacyState)
                    .compose(networkErrorHandler.logErrorCompletable(true) { "Error posting legacy state" })
                    .doOnComplete {
                        // The lock stops a concurrent postLegacyState store from landing between
                        // this read and the clear.
                        synchronized(migratedLegacyStateRepository) {
                            val state = migratedLegacyStateRepository.get()
                            // Clears only when the stored pair is the one just posted; a newer
                            // pair, or one for another user, is kept.
                            if (state == Pair(userId, legacyState)) {
                                migratedLegacyStateRepository.store(null)
                            }
                        }
                    }
                    .onErrorComplete()
            }

    /**
     * The pair is stored before it is emitted, so it survives if no subscriber is active or the
     * post fails.
     */
    override fun postLegacyState(userId: String, legacyState: String) {
        Pair(userId, legacyState).also {
            synchronized(migratedLegacyStateRepository) {
                migratedLegacyStateRepository.store(it)
            }
            subject.onNext(it)
        }
    }

    private fun persistedLegacyState(): Maybe<Pair<String, String>> =
        migratedLegacyStateRepository.get()
            ?.let { Maybe.just(it) }
            ?: Maybe.empty()

    /**
     * Sends the user id as groupId and the device id as eventSourceId, with fetchUnseen off. The
     * response is discarded, so only success or failure matters.
     */
    private fun post(
        deviceId: String,
        userId: String,
        legacyState: String
    ): Completable =
        api.synchroniseLegacyState(
            state = StateBody(
                groupId = userId,
                eventSourceId = deviceId,
                state = legacyState,
                0L
            ),
            fetchUnseen = false
        )
            .ignoreElement()
}
