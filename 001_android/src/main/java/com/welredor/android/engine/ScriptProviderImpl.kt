package com.welredor.android.engine

import com.welredor.android.common.ContinuousTask
import com.welredor.android.common.NamedRepositoryAdapter
import com.welredor.android.config.ConfigProvider
import com.welredor.android.engine.api.ScriptApi
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

/**
 * Where the engine's script comes from: the event-sync script, the state-sync script or the
 * native query project.
 */
internal interface ScriptEndpoint {
    fun script(workspaceId: String): Single<String>
}

internal class EventSyncEndpoint(private val api: ScriptApi) : ScriptEndpoint {
    override fun script(workspaceId: String) = api.getEventSyncScript(workspaceId)
}

internal class StateSyncEndpoint(private val api: ScriptApi) : ScriptEndpoint {
    override fun script(workspaceId: String) = api.getStateSyncScript(workspaceId)
}

internal class NativeSegmentationEndpoint(private val api: ScriptApi) : ScriptEndpoint {
    override fun script(workspaceId: String) = api.getNativeStateSyncJson(workspaceId)
}

/**
 * Fetches the script at once and again after each interval the configuration gives, stores it,
 * and falls back to the stored script when a fetch fails. New scripts reach subscribers of
 * script; the latest is replayed.
 */
internal class ScriptProviderImpl(
    private val workspaceId: String,
    private val repository: NamedRepositoryAdapter<String>,
    private val configProvider: ConfigProvider,
    private val errorHandler: NetworkErrorHandler,
    private val endpoint: ScriptEndpoint
) : ScriptProvider, ContinuousTask {

    private val scriptSubject: BehaviorSubject<String> = BehaviorSubject.create()

    override val script: Observable<String> = scriptSubject.distinctUntilChanged()

    override fun run(): Completable =
        configProvider.configuration
            .map { it.javaScriptRetrievalInSeconds }
            .distinctUntilChanged()
            .switchMap { interval -> Observable.interval(0, interval, TimeUnit.SECONDS) }
            .switchMapSingle {
                Single.defer { endpoint.script(workspaceId) }
                    .compose(errorHandler.retryWhenConnected())
                    .doOnSuccess { repository.store(it) }
                    .onErrorResumeNext { error ->
                        repository.get()?.let { Single.just(it) } ?: Single.error(error)
                    }
            }
            .doOnNext { scriptSubject.onNext(it) }
            .ignoreElements()
}
