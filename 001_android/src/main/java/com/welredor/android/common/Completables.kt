/*
 * Runs several completables together and completes once every one has finished, or fails with the
 * first error any of them reports.
 */
package com.welredor.android.common

import arrow.core.Option
import io.reactivex.Completable
import io.reactivex.Single
import java.util.concurrent.atomic.AtomicInteger

internal object Completables {

  /** Merges calls from many completables and only forwarding the first error, if present.
   */
  fun safeMergeArray(vararg sources: Completable): Completable {
    val activeSources = AtomicInteger(sources.size)

    // Each error becomes a value, so the merge itself never fails and every source reports exactly
    // once.
    val singles = sources.map { source ->
      source
        .toSingleDefault(Option.empty<Throwable>())
        .onErrorReturn { Option.just(it) }
    }
    return Single.merge(singles)
      .takeUntil { maybeThrowable -> activeSources.decrementAndGet() == 0 && maybeThrowable.isEmpty() }
      .flatMapCompletable { maybeThrowable ->
        maybeThrowable.fold(
          ifEmpty = { Completable.complete() },
          ifSome = { Completable.error(it) }
        )
      }
  }
}
