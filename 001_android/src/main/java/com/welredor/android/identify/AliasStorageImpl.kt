/*
 * Stores or removes alias-to-tag associations on the io scheduler, reports failures, and records
 * each insert outcome for debugging. associateIdentity sends None to delete and Some to insert,
 * after checking priority and cutting identity and tag to MAX_SIZE characters. insert compares the
 * expiry with currentTimeFunc to choose between storing the alias and deleting the tag's entry,
 * then logs and launches a debug recording in scope. Calls return at once, because the work runs
 * in subscriptions whose Disposables associateIdentity drops.
 */
package com.welredor.android.identify

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import com.welredor.android.debug.DebugActionRecorder
import com.welredor.android.debug.Identification
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import com.welredor.android.logging.Logger
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AliasStorageImpl(
    private val dao: AliasDao,
    private val errorReporter: ErrorReporter,
    private val logger: Logger,
    val debugActionRecorder: DebugActionRecorder,
    private val scope: CoroutineScope,
    private val currentTimeFunc: () -> Long
) : AliasStorage {

    override fun associateIdentity(
        identity: Option<String>,
        tag: String,
        priority: Int?,
        expiry: Date?
    ) {
        when (identity) {
            None -> delete(tag)
            is Some -> {
                // A null priority counts as 0 and passes; only a negative value throws, on the
                // caller's thread and before any database work.
                if ((priority ?: 0) < 0) {
                    throw IllegalArgumentException("Priority must be greater than or equal to zero")
                }
                // Because truncation happens here, the logs and debug records show the shortened
                // values; e.g. a 3000-character tag keeps its first 2048 characters.
                insert(identity.t.take(MAX_SIZE), tag.take(MAX_SIZE), priority, expiry)
            }
        }
    }

    private fun delete(
        tag: String
    ): Disposable =
        deleteAlias(tag)
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { errorReporter.report("Unable to delete identity for $tag", it) },
                onComplete = { logger.d { "Deleted identity for $tag" } }
            )

    /**
     * Lets one onSuccess handler tell a stored alias apart from one dropped because its expiry had
     * already passed.
     */
    enum class InsertAliasResult {
        Success, Expired
    }

    private fun insert(
        identity: String,
        tag: String,
        priority: Int?,
        expiry: Date?
    ): Disposable {
        // An alias that is already past its expiry is removed instead of stored
        val insertion = if (expiry == null || expiry.after(Date(currentTimeFunc()))) {
            // The row ids returned by insertAliases are discarded; only the fact that the insert
            // succeeded is passed on.
            insertAlias(identity, tag, priority, expiry).map { InsertAliasResult.Success }
        } else {
            // Reached when expiry is at or before the current time; e.g. an expiry equal to
            // currentTimeFunc() counts as expired, and the tag's stored alias is deleted.
            deleteAlias(tag).toSingle { InsertAliasResult.Expired }
        }

        return insertion
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    errorReporter.report(
                        message = "Unable to persist identity for $tag: $identity - priority" +
                            " ${priority ?: "Lowest"}; expires ${expiry ?: "Never"}",
                        throwable = it)
                },
                onSuccess = {
                    if (it == InsertAliasResult.Expired) {
                        logger.d {
                            "Unable to persist identity due to being past expiry for $tag:" +
                                " $identity - priority ${priority ?: "Lowest"}; expires" +
                                " ${expiry ?: "Never"}"
                        }
                        // The debug recording runs as a coroutine in scope rather than inside the
                        // Rx callback.
                        scope.launch {
                            debugActionRecorder.onIdentification(
                                alias = identity,
                                tag = tag,
                                priority = priority,
                                expiry = expiry,
                                insertionResult = Identification.InsertionResult.AlreadyExpired
                            )
                        }
                    } else {
                        logger.d {
                            "Persisted identity for $tag: $identity - priority" +
                                " ${priority ?: "Lowest"}; expires ${expiry ?: "Never"}"
                        }
                        scope.launch {
                            debugActionRecorder.onIdentification(
                                alias = identity,
                                tag = tag,
                                priority = priority,
                                expiry = expiry,
                                insertionResult = Identification.InsertionResult.Success
                            )
                        }
                    }
                }
            )
    }

    companion object {
        /**
         * Character limit that associateIdentity applies to both identity and tag.
         */
        private const val MAX_SIZE = 2048
    }

    /**
     * fromCallable ignores the dao's return value; an exception from the dao reaches the onError
     * handler of delete or insert.
     */
    private fun deleteAlias(tag: String): Completable = Completable
        .fromCallable { dao.deleteAlias(tag) }
        .subscribeOn(Schedulers.io())

    private fun insertAlias(
        identity: String,
        tag: String,
        priority: Int?,
        expiry: Date?
    ): Single<List<Long>> = Single.fromCallable {
        dao.insertAliases(
            AliasEntity(
                tag = tag,
                name = identity,
                priority = priority,
                expiry = expiry
            )
        )
    }
}
