/*
 * Adds verbose logging to a flow of lists: each emitted list logs the header and then one line per
 * element, before passing downstream unchanged.
 */
package com.welredor.android.common

import com.welredor.android.logging.Logger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

internal fun <T> Flow<List<T>>.log(logger: Logger, header: String): Flow<List<T>> {
  return onEach { list ->
    logger.v { "$header:" }

    list.forEach {
      logger.v { "${it.toString()}"}
    }
  }
}
