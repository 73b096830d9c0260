/*
 * Combines stored aliases with configuration, keeps aliases whose tag is in the configuration's
 * tpdAliases, and requests third-party data keyed by tag. Each result goes into a relay read
 * through thirdPartyDataObservable, and API results are also tracked.
 */
package com.welredor.android.thirdparty

import com.welredor.android.config.ConfigProvider
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.logging.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject

internal class ThirdPartyDataProcessorImpl(
    private val configProvider: ConfigProvider,
    private val provider: ThirdPartyDataProvider,
    private val thirdPartyDataTracker: ThirdPartyDataTracker,
    private val dao: AliasDao,
    private val logger: Logger
) : ThirdPartyDataProcessor {

    /**
     * Replays the latest map to new subscribers, but holds nothing until process is subscribed and
     * emits.
     */
    private val thirdPartyDataRelay = BehaviorSubject.create<Map<String, List<String>>>()

    /**
     * An alias list equal to the previous one is skipped, a new alias map cancels the earlier
     * provider stream, and a duplicated tag keeps its last name.
     */
    override fun process(): Completable =
        Observables.combineLatest(dao.aliases().toObservable(), configProvider.configuration)
            .map { (aliases, config) ->
                aliases.filter { it.tag in config.tpdAliases }
            }
            .distinctUntilChanged()
            .map { aliases -> aliases.map { it.tag to it.name }.toMap() }
            .switchMap { aliases ->
                provider.thirdPartyData(aliases)
            }
            .doOnNext { (data, source) ->
                thirdPartyDataRelay.onNext(data)

                // Cache results reach the relay but are not tracked.
                if (source == ThirdPartyDataProvider.Source.API) {
                    thirdPartyDataTracker.track(data)
                }
            }
            .ignoreElements()

    override fun thirdPartyDataObservable(): Observable<Map<String, List<String>>> = thirdPartyDataRelay.hide()
}
