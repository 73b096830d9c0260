/*
 * Watches the stored aliases and, for each changed non-empty list, sends them to the identify API
 * with the current user id, then saves the user id the server returns. Before sending, alias
 * priorities are replaced by dense group indices. The outcome of each request, success or failure,
 * is reported once per alias to the debug recorder through coroutines on the given scope. A failed
 * request is logged and completed, so it does not end the outer stream.
 */
package com.welredor.android.identify

import com.welredor.android.common.log
import com.welredor.android.common.printDeveloperMessageOnError
import com.welredor.android.common.printDeveloperMessageOnSuccess
import com.welredor.android.debug.DebugActionRecorder
import com.welredor.android.debug.Error
import com.welredor.android.debug.Okay
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.identify.api.model.AliasIdentity
import com.welredor.android.identify.api.model.IdentifyBody
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.logging.Logger
import com.welredor.android.network.NetworkErrorHandler
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.rxkotlin.zipWith
import kotlin.comparisons.compareBy
import kotlin.comparisons.nullsLast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

internal class AliasPublisher(
    private val api: IdentifyApi,
    private val dao: AliasDao,
    private val userIdStorage: UserIdStorage,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger,
    private val debugActionRecorder: DebugActionRecorder,
    private val scope: CoroutineScope
) {
    /**
     * Priorities are renumbered by rank: for priorities 5, null, 2, 5 the groups sort as 2, 5,
     * null, so 2 becomes 0, both 5s become 1 and null becomes 2, with aliases emitted in that
     * group order. Each list is handled in its own inner Completable from flatMapCompletable, so
     * requests for successive lists may overlap.
     */
    internal fun publishAliases(): Completable =
        dao.aliases()
            .distinctUntilChanged()
            .filter { it.isNotEmpty() }
            .printDeveloperMessageOnError(logger, "retrieving identities")
            .log(logger, "Attempting to publish aliases")
            .map { list ->
                // group by priority, order the groups (null priorities last) and use the group index as priority
                list.groupBy { it.priority }
                    .toList()
                    .sortedWith(compareBy(nullsLast()) { it.first })
                    .flatMapIndexed { index, (_, entities) ->
                        entities.map { AliasIdentity(it.name, it.tag, index) }
                    }
            }
            .flatMapCompletable { identities ->
                api.identify(
                    IdentifyBody(
                        userId = userIdStorage.userId(),
                        aliases = identities
                    )
                )
                    .compose(networkErrorHandler.retryWhenConnected())
                    .compose(networkErrorHandler.logError { "Cannot identify aliases (userId: ${userIdStorage.userId()}, aliases: $identities" })
                    .zipWith(Single.just(identities))
                    .doOnSuccess { (it, aliases) ->
                        logger.d { "Identified alias: ${it.userId}" }
                        // The user id is read from storage when each request is built, so later
                        // requests send the id stored here.
                        userIdStorage.setUserId(it.userId)

                        // Each alias gets its own launched coroutine, so recorder calls run
                        // asynchronously and in no fixed order relative to the Rx chain.
                        aliases.forEach { alias ->
                            scope.launch {
                                debugActionRecorder.onIdentityPublished(
                                    alias = alias.id,
                                    tag = alias.tag,
                                    priority = alias.priority,
                                    serverResponse = Okay
                                )
                            }
                        }
                    }
                    .printDeveloperMessageOnSuccess(logger) { (_, aliases) ->
                        "Identified user with aliases: ${aliases.joinToString(", ") { it.tag }}"
                    }
                    .doOnError { throwable ->
                        logger.d(throwable) { "Error publishing alias" }
                        // This is null for failures other than an HTTP error response, such as a
                        // connection error.
                        val errorCode = (throwable as? HttpException)?.code()

                        // The error is recorded for every alias in the request, matching the
                        // per-alias reporting on success.
                        identities.forEach { payload ->
                            scope.launch {
                                // An empty message is recorded when the throwable has none.
                                debugActionRecorder.onIdentityPublished(
                                    alias = payload.id,
                                    tag = payload.tag,
                                    priority = payload.priority,
                                    serverResponse = Error(errorCode, throwable.message ?: "")
                                )
                            }
                        }
                    }
                    .ignoreElement()
                    .onErrorComplete()
            }
}
