/*
 * Turns a Cache into a Single that serves the cached value or runs the producer and stores its
 * result.
 */
package com.welredor.android.common.cache.rx

import com.welredor.android.common.cache.Cache
import io.reactivex.Single

/**
 * defer re-checks the cache on each subscription; a failed producer leaves the cache unchanged.
 */
fun <T : Any> Cache<T>.createCachedSingle(singleProducer: () -> Single<T>): Single<T> =
    Single
        .defer {
            get()?.let { Single.just(it) }
                ?: singleProducer().doOnSuccess { set(it) }
        }
