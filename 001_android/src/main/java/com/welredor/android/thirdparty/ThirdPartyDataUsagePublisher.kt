/*
 * Uploads stored third-party data usage records to an API while the device has network
 * connectivity. publish() maps connectivity updates to a connected flag and starts
 * doPublishUsages() each time the flag turns true. doPublishUsages() reads usage lists from the
 * DAO and sends each entry through publishUsage(). publishUsage() deletes a record once it is
 * handled and swallows other errors after logging them.
 */
package com.welredor.android.thirdparty

import android.database.sqlite.SQLiteBlobTooBigException
import com.welredor.android.common.isClientError
import com.welredor.android.common.log
import com.welredor.android.logging.Logger
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import com.welredor.android.thirdparty.api.model.ThirdPartyDataUsageBody
import com.welredor.android.thirdparty.db.ThirdPartyDataDao
import com.welredor.android.thirdparty.db.model.ThirdPartyDataUsageEntity
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.HttpException

internal class ThirdPartyDataUsagePublisher(
    private val api: ThirdPartyDataApi,
    private val dao: ThirdPartyDataDao,
    private val networkConnectivityProvider: NetworkConnectivityProvider,
    private val networkErrorHandler: NetworkErrorHandler,
    private val logger: Logger
) {

    internal fun publish(): Completable =
        networkConnectivityProvider
            .observable
            .map { it != NetworkConnectivityProvider.Status.NOT_CONNECTED }
            .distinctUntilChanged()
            .switchMapCompletable { canConnect ->
                when (canConnect) {
                    // switchMapCompletable disposes the previous inner Completable on every flag
                    // change, so losing connectivity cancels uploads in progress.
                    true -> doPublishUsages()
                    // Idles without finishing until the flag changes back to true.
                    false -> Completable.never()
                }
            }

    private fun doPublishUsages() =
        dao
            .getUsages()
            // Stored usages too large to read are dropped rather than retried
            .doOnError {
                // Runs before onErrorResumeNext, so the stored rows are wiped and the read then
                // ends as an empty stream instead of an error.
                when (it) {
                    is SQLiteBlobTooBigException -> dao.deleteAllUsages()
                }
            }
            .onErrorResumeNext { e: Throwable ->
                when (e) {
                    is SQLiteBlobTooBigException -> Flowable.empty()
                    else -> Flowable.error(e)
                }
            }
            .filter { it.isNotEmpty() }
            .log(logger, "Attempting to publish usages")
            .flatMapCompletable {
                // Entries are published concurrently, and a failed entry does not stop the others
                // because publishUsage() always completes.
                Observable.fromIterable(it)
                    .flatMapCompletable(::publishUsage)
            }

    private fun publishUsage(usage: ThirdPartyDataUsageEntity): Completable {
        return Single
            .fromCallable { usage.toBody() }
            .flatMapCompletable { api.reportUsage(it) }
            .toSingleDefault(true)
            .compose(networkErrorHandler.retryWhenConnected())
            .ignoreElement()
            .doOnError {
                when {
                    // A 4xx response counts as permanent, so the record is deleted and not resent.
                    // Other errors keep it stored for a later pass.
                    it is HttpException && it.code().isClientError() -> dao.deleteUsage(usage)
                }
            }
            .doOnComplete {
                // The record is removed only after the API call and its connectivity retries
                // succeed.
                dao.deleteUsage(usage)
            }
            .compose(networkErrorHandler.logErrorCompletable { "Error publishing tpd usage: $usage" })
            .onErrorComplete()
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private fun ThirdPartyDataUsageEntity.toBody() = ThirdPartyDataUsageBody(
            userId = userId,
            time = time,
            tpdSegments = tpdSegments as Map<String, Map<String, List<String>>>
        )
    }
}
