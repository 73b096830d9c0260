/*
 * Watches the stored aliases and deletes each one when its expiry time is reached. Every changed
 * alias list from the DAO replaces any pending timer, via switchMap, with one for the earliest
 * expiry. When that timer fires, the aliases expiring at that instant are deleted and their tags
 * logged. The work runs on the io scheduler.
 */
package com.welredor.android.identify

import com.welredor.android.identify.db.AliasDao
import com.welredor.android.logging.Logger
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Monitors for alias expiry and deletes expired aliases
 */
@OptIn(ExperimentalStdlibApi::class)
internal class AliasExpiryHandler(
    private val dao: AliasDao,
    private val logger: Logger,
    private val currentTimeFunc: () -> Long
) {
    /**
     * Example: expiries of 5000 and 8000 with the clock at 3000 give a 2000 ms timer that emits
     * 5000. Aliases without an expiry are skipped.
     */
    fun run(): Completable = dao.aliases()
        .distinctUntilChanged()
        .switchMap { aliases ->
            aliases.asSequence()
                .mapNotNull { it.expiry?.time }
                .minOrNull()
                ?.let { earliestExpiry ->
                    Flowable
                        .timer(earliestExpiry - currentTimeFunc(), TimeUnit.MILLISECONDS)
                        .map { earliestExpiry }
                }
                ?: Flowable.empty()
        }
        .doOnNext { earliestExpiry ->
            val deletedTags = dao.deleteAliasesExpiringAt(earliestExpiry)
            logger.i { "Aliases deleted due to expiry: ${deletedTags.joinToString { it }}" }
        }
        .doOnError { e -> logger.e(e) { "Error while handling alias expiry" } }
        .subscribeOn(Schedulers.io())
        .ignoreElements()
}
