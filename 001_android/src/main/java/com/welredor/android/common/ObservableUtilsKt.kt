/*
 * RxJava extensions that run a callback with each item's position, pair each item with its
 * predecessor, or log every element of emitted lists under a header.
 */
package com.welredor.android.common

import com.welredor.android.logging.Logger
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable

/**
 * Zipping with an endless counter tags items 0, 1, 2…; for a, b, func gets (a, 0) then (b, 1).
 */
fun <T> Observable<T>.doOnNextWithIndex(func: (value: T, index: Int) -> Unit): Observable<T> =
    zipWith(naturalNumberIterable()) { value, index -> Pair(value, index) }
        .doOnNext { func(it.first, it.second) }
        .map { it.first }

// Endless sequence 0, 1, 2, ... used to index emitted items
private fun naturalNumberIterable() = object : Iterable<Int> {
    override fun iterator(): Iterator<Int> = object : Iterator<Int> {
        var index = 0
        override fun hasNext(): Boolean = true
        override fun next(): Int = index++
    }
}

/**
 * For a, b, c, scan yields the seed, (null, a), (a, b), (b, c), so the result is (a, b), (b, c);
 * fewer than two items emit nothing.
 */
fun <T> Observable<T>.pairWithPrevious(): Observable<Pair<T, T>> =
        this.scan(Pair<T?, T?>(null, null)) { acc, item ->
                    Pair<T?, T?>(acc.second, item)
                }
                // skip the seed and the first item, which has no previous one
                .skip(2)
                .map { Pair(it.first!!, it.second!!) }

/**
 * Unlike the other overloads, this one logs at error level.
 */
fun <T> Maybe<List<T>>.log(logger: Logger, header: String): Maybe<List<T>> =
    doOnSuccess { list ->
        logger.e { "$header:" }
        list.forEach { logger.e { "$it" } }
    }

fun <T> Flowable<List<T>>.log(logger: Logger, header: String): Flowable<List<T>> =
    doOnNext { list ->
        logger.v { "$header:" }
        list.forEach { logger.v { "$it" } }
    }

fun <T> Observable<List<T>>.log(logger: Logger, header: String): Observable<List<T>> =
    doOnNext { list ->
        logger.v { "$header:" }
        list.forEach { logger.v { "$it" } }
    }
